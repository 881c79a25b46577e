/*
 * Builds the desktop storage settings group: a measured storage card with a free-up review, the
 * storage location controls with move progress, a cache limit stepper, three storage toggles and a
 * downloads scan. StorageGroup holds the shared UI state: a revision counter that re-runs
 * measureStorage, the open dialog, a busy label and a free-up flag. It passes these as setter
 * callbacks to suspend helpers launched on its composition scope. check measures what must move to
 * a picked root, vets it through inspect and sameDrive, and returns either a Refused or a Confirm
 * dialog. measureStorage splits usage into downloads, cached videos, partial downloads and other
 * TDLib data, and uses volumeOf to describe each volume.
 */
package com.telronix.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telronix.data.DiskInfo
import com.telronix.data.DownloadFiles
import com.telronix.data.FreeUpReview
import com.telronix.data.Notice
import com.telronix.data.OfflineDownloads
import com.telronix.data.StorageChart
import com.telronix.data.StorageRelocationPlan
import com.telronix.data.Td
import com.telronix.desktop.DesktopPaths
import com.telronix.desktop.DesktopSettings
import com.telronix.desktop.DesktopStorage
import com.telronix.desktop.DownloadIndex
import com.telronix.i18n.L
import com.telronix.online.OnlineMetadata
import com.telronix.platform.Background
import com.telronix.ui.components.JumpTarget
import com.telronix.ui.components.TmAlertDialog
import com.telronix.ui.components.StorageOverview
import com.telronix.ui.components.jumpTarget
import com.telronix.ui.components.rememberToast
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.onboarding.SetupStep
import com.telronix.ui.theme.Corner
import com.telronix.ui.theme.Tone
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 2^30 bytes; shared by the cache limit display and the one-gigabyte headroom that check demands
 * for the default folders.
 */
private const val GB = 1_073_741_824L

/**
 * Reads preference, relocation and settings flows, and redraws whenever any of them emits; the
 * dialog below is picked by the sealed StorageDialog value.
 */
@Composable
fun StorageGroup(state: ShellState, jumps: Map<SetupStep, JumpTarget>) {
    val strings = LocalStrings.current
    val settings = state.settings
    val scope = rememberCoroutineScope()
    val toast = rememberToast()

    // Desktop prefs supply the custom storage root and the cache limit; relocation is non-null
    // only while a move reports progress.
    val desktop by state.extras.prefs.state.collectAsState()
    val relocation by DesktopStorage.relocationProgress.collectAsState()
    val removeAfterWatching by settings.removeAfterWatching.collectAsState(initial = false)
    val lowStorageMode by settings.lowStorageMode.collectAsState(initial = false)

    // Incrementing this re-keys the LaunchedEffect below, so storage is measured again after a
    // free-up or a storage change.
    var revision by remember { mutableIntStateOf(0) }
    // Null until the first measurement finishes; the card meanwhile draws zeros with measured set
    // to false.
    var figures by remember { mutableStateOf<StorageFigures?>(null) }
    var dialog by remember { mutableStateOf<StorageDialog?>(null) }
    // Holds a label shown in place of the location detail while a change is applied; any non-null
    // value disables both location buttons.
    var busy by remember { mutableStateOf<String?>(null) }
    var reviewing by remember { mutableStateOf(false) }
    // True from the review's confirm until freeUpPicks reports false through its callback; while
    // true, tapping the card does not reopen the review.
    var freeBusy by remember { mutableStateOf(false) }

    // Changing revision cancels a measurement still running and starts a new one, so only the
    // latest figures land.
    LaunchedEffect(revision) { figures = measureStorage(state) }
    val sources = rememberDownloadSources(state)
    // Local copy of the delegated state so it can be passed and null-checked as one stable value.
    val measured = figures

    StorageCard(figures = measured, nothingToFree = measured?.nothingToFree ?: false, busy = freeBusy) {
        if (!freeBusy) reviewing = true
    }

    if (reviewing) {
        SettingsFreeUpReview(
            state = state,
            sources = sources,
            figures = measured,
            onDismiss = { reviewing = false },
        ) { picks, sections ->
            reviewing = false
            // Set before launching so the card shows busy at once; freeUpPicks clears it through
            // the setter and bumps revision to re-measure.
            freeBusy = true
            scope.launch { freeUpPicks(state, picks, sections, sources, toast, { freeBusy = it }, { revision++ }) }
        }
    }

    // A blank stored root means the default folders and becomes null here.
    val root = desktop.storageRoot.takeIf { it.isNotBlank() }?.let(::File)
    // Location changes wait while a move or a pending restart is underway.
    val work = busy
    val locked = work != null || relocation != null

    Setting(
        title = strings.storageLocation,
        detail = when {
            // Move progress wins over the busy label, which wins over the custom root; only with
            // none of them does the default downloads path show.
            relocation != null -> strings.storageMovingProgress(
                StorageRelocationPlan.size(relocation!!.doneBytes),
                StorageRelocationPlan.size(relocation!!.totalBytes),
            )
            work != null -> work
            // Shows the app's own folder under the chosen root, not the root itself.
            root != null -> StorageRelocationPlan.appFolder(root).path
            else -> strings.storageDefaultFolders(DesktopPaths.layout(null).downloadsDir.path)
        },
        icon = TmIcons.Folder,
    ) {
        // Reset is offered only while a custom root is set.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // changeStorageLocation reports its outcome only through setDialog, which opens a
            // Refused or Confirm dialog below.
            RowButton(strings.commonChange, enabled = !locked) {
                scope.launch {
                    changeStorageLocation(
                        strings = strings,
                        current = root,
                        state = state,
                        setDialog = { dialog = it },
                    )
                }
            }
            if (root != null) {
                RowButton(strings.commonReset, enabled = !locked) {
                    scope.launch {
                        resetStorageLocation(state, setDialog = { dialog = it })
                    }
                }
            }
        }
    }
    // The bar exists only during a move; a zero total gives 0 rather than dividing by zero, and
    // coerceIn caps overshoot, so 5 of 4 bytes shows full.
    relocation?.let { m ->
        LinearProgressIndicator(
            progress = {
                if (m.totalBytes > 0) {
                    (m.doneBytes.toFloat() / m.totalBytes).coerceIn(0f, 1f)
                } else {
                    0f
                }
            },
            modifier = Modifier.fillMaxWidth(),
        )
    }

    // Whole gigabytes by integer division: a 5.5 GB limit displays as 5.
    val limitGb = desktop.cacheLimitBytes / GB
    Setting(
        title = strings.storageCacheLimit,
        detail = strings.storageCacheLimitDetail(strings.formatSizeGb(strings.messages.formatter.number(limitGb))),
        icon = TmIcons.Archive,
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Reset returns the limit to 10 GB.
            if (desktop.cacheLimitBytes != 10 * GB) {
                // Hidden when the limit already equals the 10 GB default.
                RowButton(strings.commonReset) { setLimit(state, 10 * GB) }
            }
            // Each step is computed by DesktopSettings.stepCacheLimit from the current limit;
            // setLimit then trims the cache if the new value is lower.
            Stepper(
                onLess = { setLimit(state, DesktopSettings.stepCacheLimit(desktop.cacheLimitBytes, -1)) },
                onMore = { setLimit(state, DesktopSettings.stepCacheLimit(desktop.cacheLimitBytes, +1)) },
            )
        }
    }

    // Only turning it on asks for confirmation.
    Toggle(
        title = REMOVE_AFTER_WATCHING,
        detail = REMOVE_AFTER_WATCHING_DETAIL,
        checked = removeAfterWatching,
        icon = TmIcons.Delete,
    ) { on ->
        if (on) {
            // The setting stays off until the dialog's confirm calls enableRemoveAfterWatching.
            dialog = StorageDialog.RemoveAfterWatching
        } else {
            scope.launch { turnOffRemoveAfterWatching(settings) }
        }
    }

    // Applied at once, without a confirm.
    Toggle(
        title = strings.settingsLowStorage,
        detail = if (lowStorageMode) strings.settingsLowStorageOn else strings.settingsLowStorageOff,
        checked = lowStorageMode,
        modifier = Modifier.jumpTarget(jumps[SetupStep.Storage]),
        icon = TmIcons.Archive,
    ) { on ->
        scope.launch { setLowStorageMode(settings, on) }
    }

    // The notice's own default is shown until the flow emits, so the switch does not flicker off.
    val lowStorageAlert by settings.noticeOn(Notice.LowStorage).collectAsState(initial = Notice.LowStorage.defaultOn)
    Toggle(
        title = strings.settingsLowStorageAlert,
        detail = strings.settingsAlertLowStorageDetail,
        checked = lowStorageAlert,
        icon = TmIcons.Bell,
    ) { on ->
        scope.launch { setLowStorageAlert(settings, on) }
    }

    // The scan reports through the toast rather than the shown figures.
    Action(
        title = strings.storageScan,
        detail = strings.storageScanDetail(DesktopPaths.downloadsDir.path),
        icon = TmIcons.Search,
        end = RowEnd.None,
    ) { scope.launch { scanDownloads(settings, toast, strings, state) } }

    // Every dialog branch clears dialog on dismiss and before acting, so it closes before the
    // launched work starts.
    when (val d = dialog) {
        null -> Unit
        is StorageDialog.Refused -> TmAlertDialog(
            onDismiss = { dialog = null },
            confirm = {
                TextButton(onClick = { dialog = null }) { Text(strings.commonOk) }
            },
            title = { Text(strings.storageChooseAnother) },
            message = { Text(d.reason) },
        )
        // Confirm turns the setting on; dismiss leaves it off.
        StorageDialog.RemoveAfterWatching -> ConfirmDialog(
            title = strings.confirmRemoveAfterWatchingTitle,
            message = strings.confirmRemoveAfterWatchingMessage,
            confirmLabel = strings.confirmTurnOn,
            onDismiss = { dialog = null },
            warning = strings.confirmRemoveAfterWatchingDetail,
            onConfirm = {
                dialog = null
                scope.launch { enableRemoveAfterWatching(settings) }
            },
        )
        is StorageDialog.Confirm -> ConfirmDialog(
            title = d.title,
            message = d.body,
            confirmLabel = if (d.adopt) strings.storageAdopt else strings.storageMove,
            onDismiss = { dialog = null },
            warning = d.warning,
            destructive = false,
            onConfirm = {
                dialog = null
                busy = strings.storageRestarting
                scope.launch {
                    // busy already holds the restarting label; applyStorageChange gets setters for
                    // busy and revision so it can clear the label and force a re-measure.
                    applyStorageChange(
                        outcome = d,
                        settings = settings,
                        toast = toast,
                        strings = strings,
                        setBusy = { busy = it },
                        bumpRevision = { revision++ },
                    )
                }
            },
        )
    }
}

/** The measured storage card, drawn by the shared storage overview. */
@Composable
fun StorageCard(
    figures: StorageFigures?,
    nothingToFree: Boolean,
    busy: Boolean = false,
    result: String? = null,
    onFreeUp: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
        shape = RoundedCornerShape(Corner.large),
        color = Tone.surface,
    ) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // With no figures, an all-zero chart and measured = false let the overview draw its
            // unmeasured state.
            StorageOverview(
                figures = figures?.chart() ?: StorageChart.Figures(0, 0, 0, 0, 0, 0, 0),
                measured = figures != null,
                nothingToFree = nothingToFree,
                onFreeUp = onFreeUp,
                busy = busy,
                result = result,
            )
            // Drive lines are shown only when there is more than one drive.
            figures?.drives?.takeIf { it.size > 1 }?.forEach {
                // One muted line per volume string built by measureStorage.
                Text(it, color = Tone.muted, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * Builds the free-up sections from download sources, partial downloads with bytes on disk, and the
 * measured other-data figure, then hosts the review.
 */
@Composable
private fun SettingsFreeUpReview(
    state: ShellState,
    sources: DownloadSources,
    figures: StorageFigures?,
    onDismiss: () -> Unit,
    onFree: (FreeUpReview.Picks, List<FreeUpReview.Section>) -> Unit,
) {
    // Downloads that have already written something, oldest first.
    val unfinished = OfflineDownloads.active.collectAsState().value.values
        .sortedBy { it.order }
        .filter { it.downloadedBytes > 0L }
    // Before measurement finishes the other-data section is sized at zero.
    val sections = freeUpSections(sources, unfinished, figures?.picturesBytes ?: 0L)
    // Passing sections back with the picks lets the caller free exactly what the user saw.
    FreeUpReviewHost(
        state = state,
        sections = sections,
        figures = figures,
        underway = false,
        onFree = { picks -> onFree(picks, sections) },
        onDismiss = onDismiss,
    )
}

/**
 * Stores a new cache limit and, when it drops, asks the watch cache to evict down to it.
 */
private fun setLimit(state: ShellState, bytes: Long) {
    // Read before the update so the comparison below uses the old limit.
    val before = state.extras.prefs.now.cacheLimitBytes
    state.extras.prefs.update { it.copy(cacheLimitBytes = bytes) }

    // Lowering the cap trims the cache right away.
    if (bytes < before) {
        // Runs on Background.scope, off the UI; errors from eviction are swallowed by runCatching,
        // and a missing watch cache skips it.
        state.extras.watchCache?.let { cache ->
            Background.scope.launch { runCatching { cache.evictOverCap(bytes) } }
        }
    }
}

// Checks a picked storage root (null means the default folders) and builds the dialog to show.
suspend fun check(state: ShellState, picked: java.io.File?): StorageDialog = withContext(Dispatchers.IO) {
    // Runs on the IO dispatcher because it reads files, disk free space and TDLib storage.
    val settings = state.settings
    // The current root may be null for the default folders; its layout gives the cache and
    // downloads folders now in use.
    val currentRoot = DesktopStorage.relocation.currentRoot()
    val currentLayout = DesktopPaths.layout(currentRoot)
    // A failed read counts as no downloads, so nothing is measured for moving.
    val downloads = runCatching { settings.downloadsNow() }.getOrDefault(emptyList())
    val target = DesktopPaths.layout(picked)
    // Only what actually still needs to move.
    val toMove = StorageRelocationPlan.toMove(downloads, target.downloadsDir)
    // Sums the on-disk length of each file still to move, e.g. a 1 GB and a 500 MB file give 1.5
    // GB.
    val downloadBytes = toMove.sumOf { java.io.File(it.localPath!!).length() }
    // The whole TDLib store, reported as the cache size.
    val tdBytes = runCatching { Td.storageUsedBytes() }.getOrDefault(0L)

    var adopt = false
    var warning: String? = null
    if (picked != null) {
        // Probes the picked root for writability, free space, filesystem type and an existing
        // marker.
        val candidate = inspect(picked)
        when (val verdict = StorageRelocationPlan.validate(
            target = candidate,
            current = listOf(currentLayout.cacheDir, currentLayout.downloadsDir),
            currentRoot = currentRoot,
            requiredBytes = if (sameDrive(currentLayout.downloadsDir, picked)) 0L else downloadBytes,
        )) {
            is StorageRelocationPlan.Verdict.Refused -> return@withContext StorageDialog.Refused(verdict.reason)
            is StorageRelocationPlan.Verdict.Allowed -> {
                // adopt and warning flow into the Confirm dialog's label and warning text.
                adopt = verdict.adopt
                warning = verdict.warning
            }
        }
    } else {
        // Going back to the default folders needs room for the downloads plus a gigabyte.
        val needed = downloadBytes + GB
        // Free space of the default downloads folder's drive, compared with the downloads plus one
        // GB.
        val free = DiskInfo.of(target.downloadsDir).freeBytes
        // A free figure of zero is not refused; e.g. 3 GB of downloads needs 4 GB, so 2 GB free on
        // another drive is refused, while the same drive passes.
        if (free in 1..<needed && !sameDrive(currentLayout.downloadsDir, target.downloadsDir)) {
            return@withContext StorageDialog.Refused(
                L.storageDefaultDriveTooSmall(
                    StorageRelocationPlan.size(free),
                    StorageRelocationPlan.size(needed),
                ),
            )
        }
    }

    // Names the destination in the dialog text as the picked path or the default folders' label.
    val whereTo = picked?.path ?: L.storageTheDefaultFolders
    val (title, body) = StorageRelocationPlan.confirmText(
        destination = whereTo,
        downloadsDestination = target.downloadsDir.path,
        cacheDestination = target.cacheDir.path,
        downloadCount = toMove.size,
        downloadBytes = downloadBytes,
        cacheBytes = tdBytes,
        adopt = adopt,
    )
    // Carries picked so applying the change knows the target root, null meaning the defaults.
    StorageDialog.Confirm(picked, title, body, warning, adopt)
}

/**
 * True when both files sit on the same store, as judged by DownloadFiles.sameStore.
 */
private fun sameDrive(a: File, b: File): Boolean = DownloadFiles.sameStore(a, b)

/**
 * Gathers the facts StorageRelocationPlan.validate needs about a candidate root.
 */
private fun inspect(root: File): StorageRelocationPlan.Candidate {
    val base = StorageRelocationPlan.appFolder(root)
    // Recorded before the probe, which may create the folder.
    val fresh = !base.exists()
    val writable = runCatching {
        // Creates the app folder if needed, then writes and deletes a temporary file; any
        // exception or failed mkdirs counts as not writable.
        if (base.isDirectory || base.mkdirs()) {
            java.io.File.createTempFile(".telronix-", ".probe", base).delete()
            true
        } else {
            false
        }
    }.getOrDefault(false)
    // Don't leave behind a folder that only the probe created.
    if (fresh) runCatching { base.delete() }

    // Free space of the root itself, not the app folder, which may have been removed again.
    val free = DiskInfo.of(root).freeBytes
    // An unreadable filesystem type is reported as an empty string.
    val filesystem = runCatching { java.nio.file.Files.getFileStore(root.toPath()).type() }.getOrDefault("")
    // A marker file inside the app folder shows the app already used this root.
    val alreadyOurs = java.io.File(base, ".telronix").exists()
    return StorageRelocationPlan.Candidate(root, writable, free, filesystem, alreadyOurs)
}

/** Measures what the app's storage holds, off the main thread. */
suspend fun measureStorage(state: ShellState): StorageFigures = withContext(Dispatchers.IO) {
    // Runs on the IO dispatcher; every source is wrapped in runCatching so one failure yields zero
    // instead of aborting the measurement.
    val settings = state.settings

    val downloads = runCatching { settings.downloadsNow() }.getOrDefault(emptyList())
    // Indexed downloads plus files found on disk but not in the list.
    val downloadBytes = DownloadIndex.bytesOnDisk(downloads) +
        DownloadIndex.unlisted.value.sumOf { it.length() }

    // Partial downloads get their own figure, so their files are left out of the cache total.
    val unfinished = OfflineDownloads.active.value.values
        .filter { it.stage != OfflineDownloads.Stage.Moving && it.downloadedBytes > 0 }
    // Partial downloads still moving are left out above, so their file ids are not excluded from
    // the cache total.
    val livePartIds = unfinished
        .map { it.fileId }
        .toSet()

    val cached = runCatching { settings.cachedVideosNow() }.getOrDefault(emptyList())
    val cacheBytes = cached.sumOf { record ->
        val id = runCatching {
            /**
             * Looks up the current TDLib file id for the message, falling back to the recorded id
             * when the lookup fails.
             */
            Td.currentFileId(record.chatId, record.messageId, record.fileId)
        }.getOrDefault(record.fileId)
        // A cached video whose file is a live partial download counts zero here, because partBytes
        // counts it instead.
        if (id in livePartIds) 0L else runCatching { Td.localDownloadedBytes(id) }.getOrDefault(0L)
    }

    // Bytes already written by unfinished downloads.
    val partBytes = unfinished.sumOf { it.downloadedBytes }

    // What TDLib holds beyond cached videos and partial downloads, plus poster images.
    val posterBytes = runCatching { OnlineMetadata.current?.imageBytes() ?: 0L }.getOrDefault(0L)
    val tdTotal = runCatching { Td.storageUsedBytes() }.getOrDefault(0L)
    // Clamped at zero, e.g. 5 GB total with 3 GB cached and 1 GB partial leaves 1 GB plus posters;
    // 4 GB cached and 2 GB partial leaves just the posters.
    val other = (tdTotal - cacheBytes - partBytes).coerceAtLeast(0L) + posterBytes

    // Capacity of the downloads volume, measured at the nearest folder that exists.
    val home = DiskInfo.of(
        DesktopPaths.downloadsDir.let { dir ->
            generateSequence(dir) { it.parentFile }.firstOrNull { it.exists() } ?: dir
        },
    )

    // One line per distinct volume holding downloads or cache.
    val drives = listOf(DesktopPaths.downloadsDir, DesktopPaths.layout().cacheDir)
        .map(::volumeOf)
        .distinct()
        .map { (name, dir) ->
            val info = DiskInfo.of(dir)
            // Each volume line shows free and total space with the volume's top directory as its
            // name.
            L.storageDriveFree(
                free = StorageRelocationPlan.size(info.freeBytes),
                total = StorageRelocationPlan.size(info.totalBytes),
                name = name,
            )
        }

    // picturesBytes receives the other-data figure, posters included.
    StorageFigures(
        downloadsBytes = downloadBytes,
        downloadCount = downloads.size,
        cachedBytes = cacheBytes,
        cachedCount = cached.size,
        picturesBytes = other,
        drives = drives,
        unfinishedBytes = partBytes,
        unfinishedCount = unfinished.size,
        diskTotalBytes = home.totalBytes,
        diskFreeBytes = home.freeBytes,
    )
}

/**
 * The volume a file lives on, as the path of its top directory plus that directory.
 */
private fun volumeOf(dir: java.io.File): Pair<String, java.io.File> {
    // Resolve to something that exists, so the store query cannot fail on account of a
    // folder nobody has created yet.
    var probe: java.io.File = dir.absoluteFile
    // Climbs to the nearest existing ancestor; with none, it stops at the topmost parent.
    while (!probe.exists()) probe = probe.parentFile ?: break

    // If the store cannot be read, the probed folder itself stands for the volume.
    val store = runCatching { java.nio.file.Files.getFileStore(probe.toPath()) }.getOrNull()
        ?: return probe.path to probe

    // Walk up until the store changes; the last directory that belonged to it is the volume's root.
    var top = probe
    // FileStore equality decides the boundary, e.g. /mnt/data/dl on store X under /mnt on store Y
    // gives /mnt/data as the top.
    while (true) {
        // Stops at the filesystem root, which then names the volume.
        val above = top.parentFile ?: break
        // An unreadable parent counts as a different store and ends the walk.
        val aboveStore = runCatching { java.nio.file.Files.getFileStore(above.toPath()) }.getOrNull()
        if (aboveStore != store) break
        top = above
    }
    return top.path to top
}
