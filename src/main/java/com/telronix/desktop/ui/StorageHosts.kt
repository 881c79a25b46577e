package com.telronix.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TriStateCheckbox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telronix.data.FreeUpReview
import com.telronix.data.LocalFileAvailability
import com.telronix.data.OfflineDownloads
import com.telronix.data.ResumeRecord
import com.telronix.data.SettingsStore
import com.telronix.data.StorageRelocationPlan
import com.telronix.data.Td
import com.telronix.data.errorMessage
import com.telronix.desktop.DesktopDownloadRunner
import com.telronix.desktop.DownloadIndex
import com.telronix.desktop.player.ActiveStreams
import com.telronix.i18n.L
import com.telronix.i18n.Messages
import com.telronix.online.OnlineMetadata
import com.telronix.ui.components.TmAlertDialog
import com.telronix.ui.components.rememberToast
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.theme.Tone
import dev.g000sha256.tdl.dto.FileTypePhoto
import dev.g000sha256.tdl.dto.FileTypeProfilePhoto
import dev.g000sha256.tdl.dto.FileTypeThumbnail
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// The storage card's review and setting rows, joined to the storage jobs (runFreeUpPicks, runStorageMove and
// the small setting writers beside them), and the download hooks of other screens.

internal val REMOVE_AFTER_WATCHING: String get() = L.storageRemoveAfterWatching
internal val REMOVE_AFTER_WATCHING_DETAIL: String get() = L.storageRemoveAfterWatchingDetail

/** The free-up review's section names. */
private object FreeUpWords {
    fun section(kind: FreeUpReview.Kind, s: Messages) = when (kind) {
        FreeUpReview.Kind.Downloads -> s.storageDownloads
        FreeUpReview.Kind.Partial -> s.storageUnfinished
        FreeUpReview.Kind.Cache -> s.storageCache
        FreeUpReview.Kind.Pictures -> s.storagePictures
    }
}

private const val PICTURES_KEY = "pictures"

/** The downloads and cached videos the review lists, with what each takes; reloaded as the list changes. */
@Composable
internal fun rememberDownloadSources(state: ShellState): DownloadSources {
    val history by state.settings.downloadHistory.collectAsState()
    return produceState(DownloadSources(history, emptyList(), emptyMap(), emptyMap()), history) {
        value = withContext(Dispatchers.IO) { loadDownloadSources(state.settings, history) }
    }.value
}

private suspend fun loadDownloadSources(settings: SettingsStore, history: List<ResumeRecord>): DownloadSources {
    suspend fun id(r: ResumeRecord) = runCatching { Td.currentFileId(r.chatId, r.messageId, r.fileId) }.getOrDefault(r.fileId)
    val cached = runCatching { settings.cachedVideosNow() }.getOrDefault(emptyList())
    // Downloads from before the move into the Downloads folder still live in TDLib's cache.
    val legacy = history.filter { it.localPath == null }.associate { r ->
        r.key to runCatching { Td.localFileAvailability(id(r)) }.getOrDefault(LocalFileAvailability.Missing)
    }
    val cachedBytes = cached.associate { r -> r.key to runCatching { Td.localDownloadedBytes(id(r)) }.getOrDefault(0L) }
    return DownloadSources(history, cached, legacy, cachedBytes)
}

/** The review's sections: downloads, unfinished ones, the watch cache and pictures. */
internal fun freeUpSections(
    sources: DownloadSources,
    unfinished: List<OfflineDownloads.Progress>,
    picturesBytes: Long,
): List<FreeUpReview.Section> {
    fun downloadBytes(r: ResumeRecord): Long = r.localPath?.let { File(it).takeIf(File::isFile)?.length() }
        ?: if (sources.legacy[r.key] == LocalFileAvailability.Complete) r.sizeBytes else 0L
    return listOf(
        FreeUpReview.Section(FreeUpReview.Kind.Downloads, sources.history.map { FreeUpReview.Entry("d:${it.key}", it.title, downloadBytes(it)) }),
        // Only leftovers: a download still on its way is not offered for removal.
        FreeUpReview.Section(FreeUpReview.Kind.Partial, unfinished.filterNot { it.busy }.map { FreeUpReview.Entry("p:${it.fileId}", it.title, it.downloadedBytes) }),
        FreeUpReview.Section(FreeUpReview.Kind.Cache, sources.cached.map { FreeUpReview.Entry("c:${it.key}", it.title, sources.cachedBytes[it.key] ?: 0L) }
            .filter { it.bytes > 0 }),
        FreeUpReview.Section(FreeUpReview.Kind.Pictures,
            if (picturesBytes > 0) listOf(FreeUpReview.Entry(PICTURES_KEY, L.storagePicturesDetail, picturesBytes)) else emptyList()),
    )
}

/**
 * The review: each section with its entries to tick, the bytes picked, and the button that frees
 * them. It opens with [FreeUpReview.defaults] picked.
 */
@Composable
internal fun FreeUpReviewHost(
    state: ShellState,
    sections: List<FreeUpReview.Section>,
    figures: StorageFigures?,
    underway: Boolean,
    onFree: (FreeUpReview.Picks) -> Unit,
    onDismiss: () -> Unit,
) {
    val s = LocalStrings.current
    val shown = FreeUpReview.shown(sections)
    var picks by remember(sections) { mutableStateOf(FreeUpReview.defaults(sections)) }
    val bytes = picks.bytes(shown)
    val freeNow: (@Composable () -> Unit)? = figures?.takeIf { it.diskFreeBytes > 0 }?.let { f ->
        { Text("${s.storageFree}: ${StorageRelocationPlan.size(f.diskFreeBytes)}", color = Tone.muted) }
    }
    TmAlertDialog(
        onDismiss = onDismiss,
        confirm = {
            TextButton(enabled = !underway && bytes > 0, onClick = { onFree(picks) }) {
                Text(s.storageFreeUp(StorageRelocationPlan.size(bytes)))
            }
        },
        dismiss = { TextButton(onClick = onDismiss) { Text(s.commonCancel) } },
        title = { Text(s.downloadsFreeUpSpace) },
        message = freeNow,
    ) {
        LazyColumn(Modifier.heightIn(max = 420.dp).widthIn(min = 360.dp)) {
            if (shown.isEmpty()) item { Text(s.storageNothingToFree, Modifier.padding(vertical = 12.dp)) }
            shown.forEach { section ->
                item(key = section.kind.name) {
                    val picked = picks.picked(section).size
                    ReviewRow(
                        FreeUpWords.section(section.kind, s), section.bytes, bold = true,
                        check = when (picked) {
                            0 -> ToggleableState.Off
                            section.entries.size -> ToggleableState.On
                            else -> ToggleableState.Indeterminate
                        },
                    ) { picks = picks.toggle(section) }
                }
                // A single entry is the section itself (pictures), so it gets no row of its own.
                if (section.entries.size > 1 || section.kind != FreeUpReview.Kind.Pictures) {
                    items(section.entries, key = { it.key }) { entry ->
                        ReviewRow(entry.title, entry.bytes, bold = false, check = ToggleableState(entry.key in picks.keys)) {
                            picks = picks.with(entry.key, entry.key !in picks.keys)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ReviewRow(title: String, bytes: Long, bold: Boolean, check: ToggleableState, onToggle: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(start = if (bold) 0.dp else 24.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (bold) TriStateCheckbox(check, onClick = onToggle) else Checkbox(check == ToggleableState.On, onCheckedChange = { onToggle() })
        Text(
            title,
            Modifier.weight(1f),
            style = if (bold) MaterialTheme.typography.titleSmall else MaterialTheme.typography.bodyMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        Text(StorageRelocationPlan.size(bytes), color = Tone.muted, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Removes what was picked: downloads through the index (refused while in use), cached videos
 * and unfinished downloads from TDLib (never one a stream reads), and the pictures.
 */
internal suspend fun runFreeUp(
    state: ShellState,
    picks: FreeUpReview.Picks,
    sections: List<FreeUpReview.Section>,
    history: List<ResumeRecord>,
    cached: List<ResumeRecord>,
): FreeUpReview.Outcome = withContext(Dispatchers.IO) {
    var freed = 0L
    var removed = 0
    var inUse = 0
    for (section in sections) for (entry in picks.picked(section)) {
        val done = when (section.kind) {
            FreeUpReview.Kind.Downloads -> history.firstOrNull { "d:${it.key}" == entry.key }
                ?.let { runCatching { DownloadIndex.delete(state.settings, it) }.getOrDefault(false) } ?: false
            FreeUpReview.Kind.Cache -> cached.firstOrNull { "c:${it.key}" == entry.key }?.let { r ->
                runCatching {
                    val id = Td.currentFileId(r.chatId, r.messageId, r.fileId)
                    !ActiveStreams.isOpen(id) && run {
                        Td.deleteFile(id)
                        state.settings.forgetCachedVideo(r.chatId, r.messageId)
                        true
                    }
                }.getOrDefault(false)
            } ?: false
            FreeUpReview.Kind.Partial -> entry.key.removePrefix("p:").toIntOrNull()?.let { id ->
                !ActiveStreams.isOpen(id) && run { dropUnfinished(state, id); true }
            } ?: false
            FreeUpReview.Kind.Pictures -> runCatching { clearPictures() }.isSuccess
        }
        if (done) {
            freed += entry.bytes
            removed++
        } else {
            inUse++
        }
    }
    FreeUpReview.Outcome(freed, removed, inUse)
}

/**
 * Deletes the pictures: the posters and details looked up online, and those TDLib keeps
 * (thumbnails, photos, chat photos). All of them load again when shown.
 */
private suspend fun clearPictures() {
    OnlineMetadata.current?.purge()
    Td.client.optimizeStorage(
        0L, 0, 0, 0, arrayOf(FileTypeThumbnail(), FileTypePhoto(), FileTypeProfilePhoto()),
        LongArray(0), LongArray(0), false, 0,
    ).errorMessage?.let { throw IllegalStateException(it) }
}

/**
 * A [MutableState] whose writes also go to [onSet]: the storage jobs report through Compose
 * state, the card keeps its own delegated variables.
 */
internal class Handed<T>(initial: T, private val onSet: (T) -> Unit) : MutableState<T> {
    override var value: T = initial
        set(v) {
            field = v
            onSet(v)
        }
    override fun component1(): T = value
    override fun component2(): (T) -> Unit = { value = it }
}

/** A counter whose every change calls [onChange]. */
internal class HandedInt(private val onChange: () -> Unit) : MutableIntState {
    override var intValue: Int = 0
        set(v) {
            field = v
            onChange()
        }
    override var value: Int
        get() = intValue
        set(v) { intValue = v }
    override fun component1(): Int = intValue
    override fun component2(): (Int) -> Unit = { intValue = it }
}

internal suspend fun freeUpPicks(
    state: ShellState,
    picks: FreeUpReview.Picks,
    sections: List<FreeUpReview.Section>,
    sources: DownloadSources,
    toast: (String) -> Unit,
    setBusy: (Boolean) -> Unit,
    bumpRevision: () -> Unit,
) = runFreeUpPicks(state, picks, sections, sources, toast, Handed(true, setBusy), HandedInt(bumpRevision))

/** Picks a folder and checks it; the check's dialog (a confirmation or a refusal) is shown. */
internal suspend fun changeStorageLocation(
    strings: Messages,
    current: File?,
    state: ShellState,
    setDialog: (StorageDialog?) -> Unit,
) = pickStorageFolder(strings, current, state, Handed(NO_DIALOG_YET, setDialog))

/** Back to the default folders: the same check and confirmation as a picked folder. */
internal suspend fun resetStorageLocation(state: ShellState, setDialog: (StorageDialog?) -> Unit) =
    refreshStorageDialog(state, Handed(NO_DIALOG_YET, setDialog))

// The jobs only write the dialog; this first value is never read nor shown.
private val NO_DIALOG_YET: StorageDialog = StorageDialog.Refused("")

internal suspend fun applyStorageChange(
    outcome: StorageDialog,
    settings: SettingsStore,
    toast: (String) -> Unit,
    strings: Messages,
    setBusy: (String?) -> Unit,
    bumpRevision: () -> Unit,
) = runStorageMove(outcome, settings, toast, strings, Handed<String?>(null, setBusy), HandedInt(bumpRevision))

internal suspend fun enableRemoveAfterWatching(settings: SettingsStore) = saveRemoveAfterWatchingOn(settings)

internal suspend fun turnOffRemoveAfterWatching(settings: SettingsStore) = disableRemoveAfterWatching(settings)

internal suspend fun setLowStorageMode(settings: SettingsStore, on: Boolean) = applyLowStorageMode(settings, on)

internal suspend fun setLowStorageAlert(settings: SettingsStore, on: Boolean) = saveLowStorageAlert(settings, on)

internal suspend fun scanDownloads(settings: SettingsStore, toast: (String) -> Unit, strings: Messages, state: ShellState) =
    scanDownloadsAndReport(settings, toast, strings, state)

/** Drops an unfinished download with the bytes it had. */
internal suspend fun dropUnfinished(state: ShellState, fileId: Int) {
    (state.downloads as? DesktopDownloadRunner)?.drop(fileId)
}

/** Toasts each finished download while the shell is up. */
@Composable
internal fun DownloadToasts(state: ShellState) {
    val toast = rememberToast()
    val s = LocalStrings.current
    val runner = state.downloads as? DesktopDownloadRunner ?: return
    LaunchedEffect(runner) {
        runner.finished.collect(DownloadToastCollector(toast, s))
    }
}
