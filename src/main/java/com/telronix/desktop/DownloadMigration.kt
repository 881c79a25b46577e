package com.telronix.desktop

import com.telronix.data.DownloadFiles
import com.telronix.data.LocalFileAvailability
import com.telronix.data.ResumeRecord
import com.telronix.data.SettingsStore
import com.telronix.data.TdFiles
import com.telronix.desktop.player.ActiveStreams
import com.telronix.i18n.L
import com.telronix.platform.Logger
import com.telronix.platform.NoTransferNotifier
import com.telronix.platform.TransferNotifier
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * One-shot, resumable move of completed downloads that still live in the engine's cache into the
 * user's Downloads folder.
 *
 * Only files the engine reports as complete are moved. The migration is marked done only when no
 * eligible file was left behind; files held open by the player, or whose move failed, are left for
 * a later pass.
 */
class DownloadMigration(
    private val settings: SettingsStore,
    private val downloadsDir: () -> File = { DesktopPaths.downloadsDir },
    private val files: TdFiles = TdFiles.Live,
    private val availability: suspend (Int) -> LocalFileAvailability = { fileId ->
        DownloadFiles.localAvailability(TdFiles.Live, fileId)
    },
    private val isOpen: (Int) -> Boolean = { ActiveStreams.isOpen(it) },
    private val notifier: () -> TransferNotifier = { NoTransferNotifier },
) {
    // Serializes concurrent runs; a second caller waits and then sees the done flag.
    private val lock = Mutex()

    /**
     * Runs the migration unless it is already marked done. Returns null when there was nothing to
     * do, otherwise how many files were moved, how many were left for a later pass, and the folder.
     */
    suspend fun run(): Outcome? = lock.withLock {
        // If the done flag cannot be read, the migration is treated as already done and nothing is
        // moved.
        val done = runCatching { settings.downloadsMigratedNow() }.getOrDefault(true)
        if (done) return null

        // Only records without a local path are still in the engine's cache; a failed settings
        // read means nothing to migrate.
        val legacy = runCatching { settings.downloadsNow() }.getOrDefault(emptyList())
            .filter { it.localPath == null }
        val targetDir = downloadsDir()

        // Resolve every eligible record up front (metadata lookups only, no copying yet) so the
        // progress bar has a total before the first byte moves. Failures or incomplete files are
        // simply skipped here.
        val ready = mutableListOf<Pair<ResumeRecord, Pair<Int, File>>>()
        for (record in legacy) {
            // If the id lookup fails, the stored id is used as is.
            val currentId = runCatching {
                files.currentFileId(record.chatId, record.messageId, record.fileId)
            }.getOrDefault(record.fileId)
            // Incomplete or unreadable files are not counted as left, so they never stop the
            // migration from being marked done.
            if (runCatching { availability(currentId) }.getOrNull() != LocalFileAvailability.Complete) continue
            val sourcePath = runCatching { files.localPathAnyway(currentId) }.getOrNull() ?: continue
            ready += record to (currentId to File(sourcePath))
        }
        // Nothing eligible still marks the migration done, so files incomplete now are not retried
        // later.
        if (ready.isEmpty()) {
            runCatching { settings.markDownloadsMigrated() }
            return null
        }

        val totalBytes = ready.sumOf { (_, pair) -> pair.second.length() }
        var processedBytes = 0L
        var moved = 0
        var stillLocked = 0

        val notify = notifier()
        notify.begin(NOTIFY_ID, TransferNotifier.Kind.Migrate, L.downloadsMigratingToFolder(ready.size))
        for ((record, resolved) in ready) {
            val (currentId, source) = resolved
            if (isOpen(currentId)) {
                stillLocked++
                continue // player has it open right now; retry on a future launch
            }
            // Fixed before the copy so progress for this file is its offset plus the bytes copied
            // so far.
            val bytesBeforeThisFile = processedBytes
            val sourceBytes = source.length().coerceAtLeast(0L)
            try {
                val fileName = DownloadFiles.safeName(record.title)
                val dest = DownloadFiles.moveIntoDownloads(source, targetDir, fileName) { copiedSoFar, _ ->
                    notify.progress(
                        NOTIFY_ID,
                        bytesBeforeThisFile + copiedSoFar,
                        totalBytes,
                        null,
                    )
                }
                settings.setDownloadPath(record.chatId, record.messageId, dest.absolutePath)
                // The item now points at the moved file; drop its cache entry and the engine's copy.
                runCatching { settings.forgetCachedVideo(record.chatId, record.messageId) }
                runCatching { files.deleteFile(currentId) }
                moved++
            } catch (e: CancellationException) {
                notify.cancel(NOTIFY_ID)
                throw e
            } catch (e: IOException) {
                // Move failed; count it as left so the migration runs again next launch.
                Logger.w(TAG, "Could not move ${record.title} into Downloads; trying again next launch", e)
                stillLocked++
            }
            processedBytes = bytesBeforeThisFile + sourceBytes
        }
        // Any skipped open file or failed move keeps the flag unset, so the next run retries.
        if (stillLocked == 0) {
            runCatching { settings.markDownloadsMigrated() }
        }

        val body = L.downloadsMigrated(moved, targetDir.toString())
        if (moved > 0) {
            notify.complete(
                NOTIFY_ID,
                L.downloadsMoved,
                body,
                TransferNotifier.OpenTarget.Folder(targetDir.absolutePath),
            )
        } else {
            // With nothing moved, the progress notification is removed instead of completed.
            notify.cancel(NOTIFY_ID)
        }

        return Outcome(moved = moved, left = stillLocked, folder = targetDir)
    }

    data class Outcome(val moved: Int, val left: Int, val folder: File)

    companion object {
        private const val TAG = "DownloadMigration"

        /** Fixed id is fine: the migration is one-shot and mutex-serialized. */
        private const val NOTIFY_ID = 0x4_0000_0001L
    }
}
