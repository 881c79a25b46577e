package com.telronix.online

import com.telronix.data.MediaMapper
import com.telronix.desktop.DesktopPaths
import com.telronix.i18n.L
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.time.Instant
import java.util.zip.ZipInputStream

/** The services subtitles are found on: the account service (OpenSubtitles), SubDL and Msone. */
enum class SubtitleProvider { OpenSubtitles, Subdl, Msone }

/** How Msone stands: not asked yet, serving, switched off by its people, or too busy to answer. */
enum class MsoneState { Unknown, On, Off, Busy }

/** Msone's state and what it said with it. */
data class MsoneStatus(val state: MsoneState, val message: String = "")

/** What a subtitle search looks for: the playing file, its movie hash when it is on this device, its ids. */
data class SubtitleTarget(
    val fileName: String,
    val sizeBytes: Long,
    val hash: String?,
    val caption: String?,
    val languages: List<String>,
    val imdb: String?,
    val tmdb: Int?,
)

/** One subtitle found; [id] is what its provider downloads it by. Msone hits link their pages. */
data class SubtitleHit(
    val provider: SubtitleProvider,
    val id: String,
    val fileName: String,
    val release: String,
    val language: String,
    val downloads: Int = 0,
    /** Made for this very file (same movie hash). */
    val hashMatch: Boolean = false,
    val machine: Boolean = false,
    val translator: String = "",
    val pageUrl: String = "",
    val translatorUrl: String = "",
)

/** What a search found, and what to tell the viewer about it. */
data class SearchResult(val hits: List<SubtitleHit>, val notice: SubtitleNotice? = null)

/** Why a search or a download came back without what was asked for. */
sealed interface SubtitleNotice {
    data object Offline : SubtitleNotice
    data object Busy : SubtitleNotice
    data object MsoneBusy : SubtitleNotice
    /** The sign-in ran out; signing in again brings the account's quota back. */
    data object Expired : SubtitleNotice
    /** The service refused this build's key. */
    data object Unavailable : SubtitleNotice
    data class MsoneOff(val message: String) : SubtitleNotice
    /** The day's downloads are used up until [resetAt]; without sign-in, the free ones. */
    data class Quota(val resetAt: Long, val signedIn: Boolean) : SubtitleNotice
    data class Failed(val message: String) : SubtitleNotice
}

/** A notice in place of hits or a file, thrown from a provider call. */
internal class NoticeError(val notice: SubtitleNotice) : Exception()

/** Where the subtitle account stands, for the settings row. */
sealed interface OnlineStatus {
    data object NotInBuild : OnlineStatus
    data object Unavailable : OnlineStatus
    data object SignedOut : OnlineStatus
    data class Expired(val username: String) : OnlineStatus
    data class FreeQuotaUsed(val resetAt: Long) : OnlineStatus
    /** [remaining] of [allowed] downloads left today; -1 before the service said. */
    data class SignedIn(val remaining: Int, val allowed: Int) : OnlineStatus
    data class QuotaUsed(val resetAt: Long) : OnlineStatus
}

/** The subtitle account and choices, kept on disk. Times are epoch milliseconds. */
data class SubtitleAccount(
    val username: String = "",
    val token: String = "",
    val allowed: Int = 0,
    val remaining: Int = -1,
    val resetAt: Long = 0,
    /** The service refused the sign-in it had given. */
    val expired: Boolean = false,
    /** Downloads without sign-in are used up until then. */
    val freeResetAt: Long = 0,
    val unavailable: Boolean = false,
    val includeMachine: Boolean = false,
    val subdlKey: String = "",
    val subdlRefused: Boolean = false,
    val msoneShown: Boolean = true,
    val msoneState: MsoneState = MsoneState.Unknown,
    val msoneMessage: String = "",
) {
    internal fun json(): JSONObject = JSONObject().put("username", username).put("token", token).put("allowed", allowed)
        .put("remaining", remaining).put("resetAt", resetAt).put("expired", expired).put("freeResetAt", freeResetAt)
        .put("unavailable", unavailable).put("includeMachine", includeMachine).put("subdlKey", subdlKey)
        .put("subdlRefused", subdlRefused).put("msoneShown", msoneShown).put("msoneState", msoneState.name).put("msoneMessage", msoneMessage)

    internal companion object {
        fun of(o: JSONObject) = SubtitleAccount(
            o.optString("username"), o.optString("token"), o.optInt("allowed"), o.optInt("remaining", -1), o.optLong("resetAt"),
            o.optBoolean("expired"), o.optLong("freeResetAt"), o.optBoolean("unavailable"), o.optBoolean("includeMachine"),
            o.optString("subdlKey"), o.optBoolean("subdlRefused"), o.optBoolean("msoneShown", true),
            runCatching { MsoneState.valueOf(o.optString("msoneState")) }.getOrDefault(MsoneState.Unknown), o.optString("msoneMessage"),
        )
    }
}

/**
 * Online subtitles: the account service (OpenSubtitles' REST API: sign-in, search by movie hash
 * and ids, downloads counted against a daily quota), SubDL with the viewer's key, and Msone.
 * Downloaded files stay in [cacheDir], so loading one again costs no quota.
 */
class OnlineSubtitles(accountFile: File, private val cacheDir: File) {
    val store = Stored(accountFile, SubtitleAccount::of, SubtitleAccount::json)
    val account: StateFlow<SubtitleAccount> get() = store.flow

    /** The account service needs this build's key; without one it is left out. */
    val inBuild: Boolean get() = appKey != null
    // Msone needs no key.
    val msoneInBuild: Boolean get() = true

    var includeMachine: Boolean
        get() = store.now.includeMachine
        set(on) = store.update { it.copy(includeMachine = on) }

    /**
     * Saves the SubDL key. Returns whether that showed (true) or hid (false) Msone; a key never
     * does here (Msone stays as [SubtitleAccount.msoneShown] has it), so it returns null.
     */
    fun setSubdlKey(key: String): Boolean? {
        store.update { it.copy(subdlKey = key.trim(), subdlRefused = false) }
        return null
    }

    fun status(a: SubtitleAccount, now: Long = System.currentTimeMillis()): OnlineStatus = when {
        !inBuild -> OnlineStatus.NotInBuild
        a.unavailable -> OnlineStatus.Unavailable
        a.token.isNotBlank() -> when {
            a.remaining == 0 && a.resetAt > now -> OnlineStatus.QuotaUsed(a.resetAt)
            // Past the reset time the day's downloads are whole again.
            a.resetAt in 1..now -> OnlineStatus.SignedIn(a.allowed, a.allowed)
            else -> OnlineStatus.SignedIn(a.remaining, a.allowed)
        }
        a.expired -> OnlineStatus.Expired(a.username)
        a.freeResetAt > now -> OnlineStatus.FreeQuotaUsed(a.freeResetAt)
        else -> OnlineStatus.SignedOut
    }

    /** Signs in; null when it worked, else what to tell the viewer. */
    suspend fun signIn(username: String, password: String): String? {
        val name = username.trim()
        val answer = try {
            Web.call("$osBase/login", "POST", JSONObject().put("username", name).put("password", password), headers(false))
        } catch (_: IOException) {
            return OnlineWords.notice(SubtitleNotice.Offline)
        }
        val o = answer.json()
        val token = o.text("token")
        return when {
            answer.code == 200 && token != null -> {
                val allowed = o.optJSONObject("user")?.optInt("allowed_downloads") ?: 0
                val left = o.optJSONObject("user")?.optInt("remaining_downloads", allowed) ?: allowed
                store.update {
                    it.copy(username = name, token = token, allowed = allowed, remaining = left, resetAt = 0, expired = false,
                        freeResetAt = 0, unavailable = false)
                }
                null
            }
            answer.code == 400 || answer.code == 401 -> L.onlineWrongPassword
            else -> OnlineWords.notice(noticeOf(answer) ?: SubtitleNotice.Failed("HTTP ${answer.code}"))
        }
    }

    suspend fun signOut() {
        val token = store.now.token
        store.update { it.copy(token = "", remaining = -1, resetAt = 0, expired = false) }
        // The service forgets the sign-in too, when it can be reached.
        if (token.isNotBlank()) runCatching { Web.call("$osBase/logout", "DELETE", headers = headers(false) + ("Authorization" to "Bearer $token")) }
    }

    /** Msone's state: the one known unless [refresh] or never asked. Offline, nothing is learnt. */
    suspend fun msoneStatus(refresh: Boolean = false): MsoneStatus {
        val known = store.now
        if (!refresh && known.msoneState != MsoneState.Unknown) return MsoneStatus(known.msoneState, known.msoneMessage)
        val answer = try { Web.call("$msoneBase/wp-json/msone/v1/status") } catch (_: IOException) { return MsoneStatus(known.msoneState) }
        val o = answer.json()
        val status = when {
            answer.code == 429 || answer.code >= 500 -> MsoneStatus(MsoneState.Busy)
            o.optString("state") == "on" -> MsoneStatus(MsoneState.On, o.optString("message"))
            else -> MsoneStatus(MsoneState.Off, o.optString("message"))
        }
        store.update { it.copy(msoneState = status.state, msoneMessage = status.message) }
        return status
    }

    /** Searches the account service and, with a key, SubDL; hits made for this very file first. */
    suspend fun search(target: SubtitleTarget): SearchResult {
        val notices = mutableListOf<SubtitleNotice>()
        suspend fun part(find: suspend () -> List<SubtitleHit>) = try { find() } catch (e: NoticeError) {
            notices += e.notice
            emptyList()
        } catch (_: IOException) {
            notices += SubtitleNotice.Offline
            emptyList()
        }
        val hits = part { openSubtitles(target) } + part { subdl(target) }
        // Used-up downloads explain why the account's hits are dimmed.
        val quota = hits.firstNotNullOfOrNull { blockedFor(it) }
        return SearchResult(hits.sortedWith(compareByDescending<SubtitleHit> { it.hashMatch }.thenByDescending { it.downloads }), notices.firstOrNull() ?: quota)
    }

    /** Searches Msone, unless it says it is switched off or busy. */
    suspend fun searchMsone(target: SubtitleTarget): SearchResult = try {
        val status = msoneStatus()
        when (status.state) {
            MsoneState.Off -> SearchResult(emptyList(), SubtitleNotice.MsoneOff(status.message))
            MsoneState.Busy -> SearchResult(emptyList(), SubtitleNotice.MsoneBusy)
            else -> {
                val title = MediaMapper.parse(target.fileName).title
                val answer = Web.call("$msoneBase/wp-json/msone/v1/search?" + Web.query("imdb" to target.imdb, "q" to title))
                noticeOf(answer, SubtitleNotice.MsoneBusy)?.let { throw NoticeError(it) }
                SearchResult(answer.json().optJSONArray("results").objects().mapNotNull { r ->
                    val file = r.text("file") ?: return@mapNotNull null
                    SubtitleHit(SubtitleProvider.Msone, file, file.substringAfterLast('/'), r.text("release") ?: r.optString("title"), "ml",
                        translator = r.optString("translator"), pageUrl = r.optString("page"), translatorUrl = r.optString("translator_page"))
                })
            }
        }
    } catch (e: NoticeError) {
        SearchResult(emptyList(), e.notice)
    } catch (_: IOException) {
        SearchResult(emptyList(), SubtitleNotice.Offline)
    }

    /** Why [hit] can't be downloaded now (the account's quota is used up), or null. */
    fun blockedFor(hit: SubtitleHit): SubtitleNotice? {
        if (hit.provider != SubtitleProvider.OpenSubtitles) return null
        return when (val s = status(store.now)) {
            is OnlineStatus.QuotaUsed -> SubtitleNotice.Quota(s.resetAt, true)
            is OnlineStatus.FreeQuotaUsed -> SubtitleNotice.Quota(s.resetAt, false)
            else -> null
        }
    }

    /**
     * The subtitle file of [hit], named after [target]'s video so players pair them; from the
     * cache when it was downloaded before. Throws [NoticeError] or an IOException.
     */
    internal suspend fun download(hit: SubtitleHit, target: SubtitleTarget?): File {
        val dir = File(cacheDir, "${hit.provider.name.lowercase()}-${cacheName(hit.id).take(16)}")
        withContext(Dispatchers.IO) { dir.listFiles()?.firstOrNull { it.isFile } }?.let { return it }
        val (name, bytes) = when (hit.provider) {
            SubtitleProvider.OpenSubtitles -> openSubtitlesFile(hit)
            SubtitleProvider.Subdl -> unzip(fetch("$subdlFiles${hit.id}"))
            SubtitleProvider.Msone -> hit.fileName to fetch(if (hit.id.startsWith("http")) hit.id else "$msoneBase${hit.id}")
        }
        val base = target?.fileName?.substringBeforeLast('.')?.ifBlank { null } ?: name.substringBeforeLast('.')
        return withContext(Dispatchers.IO) {
            dir.mkdirs()
            File(dir, "$base.${hit.language}.${name.substringAfterLast('.', "srt")}".replace('/', '_').replace('\\', '_')).apply { writeBytes(bytes) }
        }
    }

    fun cacheBytes(): Long = bytesUnder(cacheDir)

    fun purge() {
        cacheDir.deleteRecursively()
    }

    fun clearCache(): Boolean = (cacheBytes() > 0).also { purge() }

    private fun headers(signed: Boolean = true): Map<String, String> = buildMap {
        put("Api-Key", appKey.orEmpty())
        store.now.token.takeIf { signed && it.isNotBlank() }?.let { put("Authorization", "Bearer $it") }
    }

    private suspend fun openSubtitles(t: SubtitleTarget): List<SubtitleHit> {
        if (!inBuild) return emptyList()
        val machine = if (store.now.includeMachine) "include" else "exclude"
        val query = Web.query(
            "imdb_id" to t.imdb?.removePrefix("tt")?.toIntOrNull(), "tmdb_id" to t.tmdb,
            "languages" to t.languages.sorted().joinToString(","), "moviehash" to t.hash,
            "machine_translated" to machine, "ai_translated" to machine,
            // Without ids the file name is all there is to go on.
            "query" to MediaMapper.parse(t.fileName).title.takeIf { t.imdb == null && t.tmdb == null },
        )
        val answer = Web.call("$osBase/subtitles?$query", headers = headers(false))
        // Searching needs no sign-in, so a refusal is of this build's key.
        if (answer.code == 401 || answer.code == 403) store.update { it.copy(unavailable = true) }.also { throw NoticeError(SubtitleNotice.Unavailable) }
        noticeOf(answer)?.let { throw NoticeError(it) }
        if (store.now.unavailable) store.update { it.copy(unavailable = false) }
        return answer.json().optJSONArray("data").objects().mapNotNull { d ->
            val a = d.optJSONObject("attributes") ?: return@mapNotNull null
            val file = a.optJSONArray("files").objects().firstOrNull() ?: return@mapNotNull null
            SubtitleHit(SubtitleProvider.OpenSubtitles, file.optInt("file_id").toString(), file.optString("file_name"),
                a.optString("release"), a.optString("language"), a.optInt("download_count"), a.optBoolean("moviehash_match"),
                a.optBoolean("machine_translated") || a.optBoolean("ai_translated"))
        }
    }

    /** Asks the account service for [hit]'s link (counted against the quota) and fetches it. */
    private suspend fun openSubtitlesFile(hit: SubtitleHit): Pair<String, ByteArray> {
        val signed = store.now.token.isNotBlank()
        val answer = Web.call("$osBase/download", "POST", JSONObject().put("file_id", hit.id.toInt()), headers())
        val o = answer.json()
        val resetAt = o.text("reset_time_utc")?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() } ?: 0L
        when (answer.code) {
            401 -> if (signed) {
                store.update { it.copy(token = "", expired = true) }
                throw NoticeError(SubtitleNotice.Expired)
            }
            406 -> {
                store.update { if (signed) it.copy(remaining = 0, resetAt = resetAt) else it.copy(freeResetAt = resetAt) }
                throw NoticeError(SubtitleNotice.Quota(resetAt, signed))
            }
        }
        noticeOf(answer)?.let { throw NoticeError(it) }
        if (signed) store.update { it.copy(remaining = o.optInt("remaining", it.remaining), resetAt = resetAt) }
        return (o.text("file_name") ?: hit.fileName) to fetch(o.getString("link"))
    }

    private suspend fun subdl(t: SubtitleTarget): List<SubtitleHit> {
        val key = store.now.subdlKey.takeIf { it.isNotBlank() && !store.now.subdlRefused } ?: return emptyList()
        val named = MediaMapper.parse(t.fileName)
        val query = Web.query(
            "api_key" to key, "imdb_id" to t.imdb, "tmdb_id" to t.tmdb.takeIf { t.imdb == null },
            "film_name" to named.title.takeIf { t.imdb == null && t.tmdb == null },
            "type" to if (named.episode != null) "tv" else "movie",
            "season_number" to named.episode?.let { named.season ?: 1 }, "episode_number" to named.episode,
            "languages" to t.languages.joinToString(",") { it.uppercase() }, "subs_per_page" to 30,
        )
        val answer = Web.call("$subdlBase/subtitles?$query")
        val o = answer.json()
        if (answer.code == 401 || answer.code == 403 || o.optString("error").contains("key", ignoreCase = true)) {
            store.update { it.copy(subdlRefused = true) }
            throw NoticeError(SubtitleNotice.Failed(L.onlineSubdlRefused))
        }
        noticeOf(answer)?.let { throw NoticeError(it) }
        return o.optJSONArray("subtitles").objects().mapNotNull { s ->
            val url = s.text("url") ?: return@mapNotNull null
            SubtitleHit(SubtitleProvider.Subdl, url, s.optString("name"), s.optString("release_name"), s.optString("language").lowercase())
        }
    }

    private suspend fun fetch(url: String): ByteArray {
        val answer = Web.call(url)
        noticeOf(answer)?.let { throw NoticeError(it) }
        return answer.body
    }

    companion object {
        /** The app's subtitle services; the account sits with the app's data, the files in the cache folder. */
        val current: OnlineSubtitles? by lazy {
            OnlineSubtitles(File(DesktopPaths.dataDir, "subtitles.json"), File(DesktopPaths.cacheDir, "subtitles"))
        }

        // The account service's key for this build; none is set in the source, a packager passes it in.
        private val appKey: String? get() = System.getProperty("telronix.opensubtitles.key")?.ifBlank { null }
        private val osBase get() = Web.base("telronix.opensubtitles.url", "https://api.opensubtitles.com/api/v1")
        private val subdlBase get() = Web.base("telronix.subdl.url", "https://api.subdl.com/api/v1")
        private val subdlFiles get() = Web.base("telronix.subdl.files", "https://dl.subdl.com")
        private val msoneBase get() = Web.base("telronix.msone.url", "https://malayalamsubtitles.org")

        /** The languages to search in: [preferred], then the interface's, then English. */
        fun languagesFor(preferred: String?): List<String> = listOfNotNull(preferred, L.tag, "en").distinct()

        /** What an unhappy answer means; null for a good one. */
        private fun noticeOf(answer: Answer, busy: SubtitleNotice = SubtitleNotice.Busy): SubtitleNotice? = when {
            answer.code in 200..299 -> null
            answer.code == 403 -> SubtitleNotice.Unavailable
            answer.code == 429 || answer.code >= 500 -> busy
            else -> SubtitleNotice.Failed(answer.json().text("message") ?: "HTTP ${answer.code}")
        }

        /** The first subtitle file in a SubDL zip. */
        private fun unzip(zip: ByteArray): Pair<String, ByteArray> = ZipInputStream(zip.inputStream()).use { z ->
            generateSequence { z.nextEntry }.firstOrNull { it.name.substringAfterLast('.').lowercase() in setOf("srt", "ass", "ssa", "vtt", "sub") }
                ?.let { it.name.substringAfterLast('/') to z.readBytes() } ?: throw NoticeError(SubtitleNotice.Failed(L.onlineNoResults))
        }
    }
}
