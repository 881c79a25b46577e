package com.telronix.data

import com.telronix.i18n.L
import com.telronix.i18n.Messages
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.time.LocalDate

/** A store that puts its own part into a backup (the online-metadata store does). */
interface BackupPart {
    fun backupJson(): JSONObject
    suspend fun restoreJson(o: JSONObject)
}

/** What a backup file holds, read back. */
class Backup internal constructor(
    val appVersion: String,
    internal val settings: JSONObject,
    internal val watched: List<WatchedRecord>,
    internal val later: List<WatchLaterRecord>,
    internal val resume: List<ResumeRecord>,
    internal val bookmarks: List<Bookmark>,
    internal val metadata: JSONObject?,
)

/** The outcome of reading a file as a backup. */
sealed interface BackupRead {
    data class Ok(val backup: Backup) : BackupRead
    /** Not JSON, or not one of this app's backups. */
    data object NotBackup : BackupRead
    /** Written by a newer app, in a format this one doesn't know. */
    data class Newer(val format: Int) : BackupRead
}

/**
 * What restoring [backup] would change: settings that differ from the current ones, and
 * history lines, Watch later entries and bookmarks not here yet. [nothing] when it's all the same.
 */
data class RestorePlan(
    val backup: Backup,
    val settings: Int,
    val watched: Int,
    val later: Int,
    val bookmarks: Int,
    val metadata: Boolean,
) {
    val nothing: Boolean get() = settings == 0 && watched == 0 && later == 0 && bookmarks == 0 && !metadata
}

/**
 * Backs up and restores the viewer's own data: the choices in [settings] (not the PIN or the
 * lock, which stay with this computer), watch history, Watch later and Continue watching,
 * [bookmarks] and the online-metadata [metadata]. A restore only adds and overwrites: anything
 * the backup doesn't hold stays as it is.
 */
class BackupService(
    private val settings: SettingsStore,
    private val watched: WatchedStore,
    private val metadata: BackupPart?,
    private val version: String,
    private val bookmarks: BookmarkStore? = null,
) {
    /** One setting in a backup: read as a JSON value, written back through its setter. */
    private class Item(val key: String, val read: () -> Any, val write: suspend (Any) -> Unit)

    private fun bool(key: String, flow: StateFlow<Boolean>, set: suspend (Boolean) -> Unit) =
        Item(key, { flow.value }, { set(it as Boolean) })

    private fun long(key: String, flow: StateFlow<Long>, set: suspend (Long) -> Unit) =
        Item(key, { flow.value }, { set((it as Number).toLong()) })

    private inline fun <reified E : Enum<E>> enum(key: String, flow: StateFlow<E>, noinline set: suspend (E) -> Unit) =
        Item(key, { flow.value.name }, { set(enumValueOf<E>(it as String)) })

    private val items: List<Item> = settings.let { s ->
        listOf(
            enum("theme", s.themeChoice, s::setThemeChoice),
            bool("pureBlack", s.pureBlack, s::setPureBlack),
            enum("accent", s.accent, s::setAccent),
            enum("typeface", s.typeface, s::setTypeface),
            bool("highContrast", s.highContrast, s::setHighContrast),
            enum("uiScale", s.uiScale, s::setUiScale),
            bool("compactNav", s.compactNav, s::setCompactNav),
            Item("language", { s.language.value }, { s.setLanguage(it as String) }),
            bool("autoplayNext", s.autoplayNext, s::setAutoplayNext),
            bool("detailFirst", s.detailFirst, s::setDetailFirst),
            bool("downloadBeforePlaying", s.downloadBeforePlaying, s::setDownloadBeforePlaying),
            bool("evenVolume", s.evenVolume, s::setEvenVolume),
            bool("volumeBoost", s.volumeBoost, s::setVolumeBoost),
            long("resumeRewindMs", s.resumeRewindMs, s::setResumeRewindMs),
            long("minSizeBytes", s.minSizeBytes, s::setMinSizeBytes),
            long("maxSizeBytes", s.maxSizeBytes, s::setMaxSizeBytes),
            bool("openLastChat", s.openLastChat, s::setOpenLastChat),
            bool("rememberSearches", s.rememberSearches, s::setRememberSearches),
            bool("resumeSync", s.resumeSync, s::setResumeSync),
            bool("removeAfterWatching", s.removeAfterWatching, s::setRemoveAfterWatching),
            Item("favorites", { JSONArray(s.favorites.value.sorted()) },
                { s.saveFavorites((it as JSONArray).map { n -> (n as Number).toLong() }.toSet()) }),
            bool("updateNotify", s.updateNotify, s::setUpdateNotify),
            bool("updateTestVersions", s.updateTestVersions, s::setUpdateTestVersions),
        )
    }

    fun fileName(now: LocalDate = LocalDate.now()): String = "telronix-backup-$now.json"

    /** The backup as the JSON text of a file. */
    suspend fun export(): String {
        val values = JSONObject()
        items.forEach { values.put(it.key, it.read()) }
        // The notice switches as the viewer sees them, defaults included.
        Notice.entries.forEach { values.put("notice.${it.name}", settings.noticeOnNow(it)) }
        return JSONObject()
            .put("app", APP).put("format", FORMAT).put("version", version).put("createdAt", System.currentTimeMillis())
            .put("settings", values)
            .put("watched", JSONArray(watched.history.value.map { it.json() }))
            .put("watchLater", JSONArray(watched.watchLater.items.value.map { it.json() }))
            .put("continueWatching", JSONArray(settings.continueWatching.value.map { it.json() }))
            .put("bookmarks", JSONArray(storedBookmarks().map { it.json() }))
            .apply { metadata?.let { put("metadata", it.backupJson()) } }
            .toString(1)
    }

    /** Reads [text] as a backup; entries that can't be read are left out. */
    fun read(text: String): BackupRead {
        val o = runCatching { JSONObject(text) }.getOrNull() ?: return BackupRead.NotBackup
        if (o.optString("app") != APP) return BackupRead.NotBackup
        val format = o.optInt("format", 0)
        if (format > FORMAT) return BackupRead.Newer(format)
        fun <T> list(key: String, of: (JSONObject) -> T): List<T> =
            o.optJSONArray(key)?.mapNotNull { runCatching { of(it as JSONObject) }.getOrNull() }.orEmpty()
        return BackupRead.Ok(
            Backup(
                o.optString("version"), o.optJSONObject("settings") ?: JSONObject(),
                list("watched", WatchedRecord::of), list("watchLater", WatchLaterRecord::of),
                list("continueWatching", ResumeRecord::of), list("bookmarks", Bookmark::of), o.optJSONObject("metadata"),
            ),
        )
    }

    /** What restoring [backup] would change here. */
    suspend fun plan(backup: Backup): RestorePlan {
        val changed = items.count { backup.settings.has(it.key) && !same(backup.settings.get(it.key), it.read()) } +
            Notice.entries.count { n ->
                backup.settings.optBool("notice.${n.name}")?.let { it != settings.noticeOnNow(n) } == true
            }
        val watchedKeys = watched.history.value.map { it.key }.toSet()
        val laterKeys = watched.watchLater.items.value.map { it.key }.toSet()
        val marks = storedBookmarks().map { markKey(it) }.toSet()
        return RestorePlan(
            backup, changed,
            backup.watched.count { it.key !in watchedKeys }, backup.later.count { it.key !in laterKeys },
            if (bookmarks == null) 0 else backup.bookmarks.count { markKey(it) !in marks },
            metadata != null && backup.metadata != null,
        )
    }

    /** Restores [backup]: settings overwritten, lists merged; a damaged setting is skipped. */
    suspend fun restore(backup: Backup) {
        items.forEach { item ->
            if (backup.settings.has(item.key)) runCatching { item.write(backup.settings.get(item.key)) }
        }
        Notice.entries.forEach { n ->
            backup.settings.optBool("notice.${n.name}")?.let { settings.setNoticeOn(n, it) }
        }
        if (backup.watched.isNotEmpty()) watched.restore(backup.watched)
        if (backup.later.isNotEmpty()) watched.watchLater.restore(backup.later)
        if (backup.resume.isNotEmpty()) settings.restoreResume(backup.resume)
        bookmarks?.let { store ->
            val marks = storedBookmarks().map { markKey(it) }.toSet()
            backup.bookmarks.filter { markKey(it) !in marks }.forEach { store.add(it.chatId, it.messageId, it.positionMs, it.note) }
        }
        if (backup.metadata != null) metadata?.restoreJson(backup.metadata)
    }

    /** Restores what [plan] was made for. */
    suspend fun apply(plan: RestorePlan) = restore(plan.backup)

    // The bookmark store lists bookmarks per video only, so the whole list is read from its file,
    // which it rewrites on every change.
    private fun storedBookmarks(): List<Bookmark> = bookmarks?.let { store ->
        runCatching {
            JSONObject(File(store.dir, "bookmarks.json").readText()).getJSONArray("bookmarks").map { Bookmark.of(it as JSONObject) }
        }.getOrNull()
    }.orEmpty()

    private fun markKey(b: Bookmark) = "${b.chatId}:${b.messageId}:${b.positionMs / 1000}"

    private fun same(a: Any?, b: Any?): Boolean = if (a is JSONArray && b is JSONArray) a.similar(b) else
        if (a is Number && b is Number) a.toLong() == b.toLong() else a == b

    private fun JSONObject.optBool(key: String): Boolean? = if (has(key)) optBoolean(key) else null

    private companion object {
        const val APP = "telronix-backup"
        const val FORMAT = 1
    }
}

/** The words of the restore dialog and its toasts. */
object BackupWords {
    private fun parts(plan: RestorePlan): List<String> = listOfNotNull(
        plan.settings.takeIf { it > 0 }?.let(L::backupSettings),
        plan.watched.takeIf { it > 0 }?.let(L::backupWatched),
        plan.later.takeIf { it > 0 }?.let(L::backupLater),
        plan.bookmarks.takeIf { it > 0 }?.let(L::backupBookmarks),
        L.backupMetadata.takeIf { plan.metadata },
    )

    /** The dialog's message: what the backup brings back, and from which version. */
    fun restoreMessage(plan: RestorePlan): String =
        L.backupRestoreMessage(parts(plan).joinToString(", "), plan.backup.appVersion.takeIf { it.isNotBlank() })

    fun applied(s: Messages, plan: RestorePlan): String = s.backupRestored + ": " + parts(plan).joinToString(", ")

    /** Why a file was refused; null for a backup that was read. */
    fun refusal(read: BackupRead): String? = when (read) {
        is BackupRead.Ok -> null
        BackupRead.NotBackup -> "${L.backupReadFailed}: ${L.backupNotBackup}"
        is BackupRead.Newer -> "${L.backupReadFailed}: ${L.backupNewer}"
    }
}
