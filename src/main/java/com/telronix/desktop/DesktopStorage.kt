package com.telronix.desktop

import com.telronix.data.DownloadFiles
import com.telronix.data.LocalFileAvailability
import com.telronix.data.StorageRelocationPlan
import com.telronix.data.Td
import com.telronix.data.WatchCacheRules
import com.telronix.i18n.L
import com.telronix.platform.Logger
import com.telronix.platform.NoTransferNotifier
import com.telronix.platform.TransferNotifier
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The app's storage, beyond single downloads: the window's hooks that storage work needs (closing
 * the player, the transfer notifications), the upkeep run after start, and the move of the
 * storage to another place ([relocation]).
 */
object DesktopStorage {
    private const val TAG = "DesktopStorage"

    @Volatile private var close: () -> Unit = {}

    /** Where downloads and moves show their progress; nothing until the window wires it. */
    @Volatile var notifier: TransferNotifier = NoTransferNotifier
        private set

    fun setClosePlayer(block: () -> Unit) {
        close = block
    }

    fun setNotifier(notifier: TransferNotifier) {
        this.notifier = notifier
    }

    /** Closes the player on the UI thread and waits (up to 5 s) until its streams are closed. */
    suspend fun closePlayer() {
        withContext(Dispatchers.Main) { close() }
        withTimeoutOrNull(5_000) { awaitStreamsClosed() }
    }

    /**
     * The upkeep run a while after start: cached videos whose file TDLib no longer has are
     * forgotten, and the watch cache is brought back under its cap (which may have been lowered
     * while a stream held files).
     */
    suspend fun housekeeping(watchCache: WatchCacheRules?) {
        val settings = DesktopServices.settings
        for (r in settings.cachedVideosNow()) {
            val id = runCatching { Td.currentFileId(r.chatId, r.messageId, r.fileId) }.getOrNull() ?: continue
            if (Td.localFileAvailability(id) == LocalFileAvailability.Missing) settings.forgetCachedVideo(r.chatId, r.messageId)
        }
        watchCache?.evictOverCap(DesktopServices.prefs.now.cacheLimitBytes)
    }

    /** A storage move under way: bytes moved of the total. */
    data class Moving(val doneBytes: Long, val totalBytes: Long)

    /** The progress of the move under way; null when none is. */
    val relocationProgress: StateFlow<Moving?> get() = relocation.progress

    val relocation = Relocation()

    /**
     * Moves the storage to another root. The downloads move at once, file by file; TDLib's cache
     * (which TDLib holds open while it runs) moves at the next start, through the root left
     * pending in the preferences ([applyPending], called by main before TDLib starts).
     */
    class Relocation internal constructor() {
        internal val progress = MutableStateFlow<Moving?>(null)

        /** What a finished move says. */
        data class Moved(val message: String, val moved: Int)

        /** The root downloads live under now (a pending one once its downloads have moved); null: the default folders. */
        fun currentRoot(): File? {
            val s = DesktopServices.prefs.now
            val root = s.storageRootPending.ifBlank { s.storageRoot }
            return root.takeIf { it.isNotBlank() && it != DEFAULT }?.let(::File)
        }

        /** Moves the downloads to [root] (null: the default folders) and leaves the cache's move pending. */
        suspend fun move(root: File?): Moved = withContext(Dispatchers.IO) {
            val settings = DesktopServices.settings
            closePlayer()
            val target = DesktopPaths.layout(root)
            val records = StorageRelocationPlan.toMove(settings.downloadsNow(), target.downloadsDir)
            val total = records.sumOf { File(it.localPath!!).length() }
            progress.value = Moving(0, total)
            try {
                var done = 0L
                for (record in records) {
                    val source = File(record.localPath!!)
                    val before = done
                    val length = source.length()
                    val dest = DownloadFiles.moveIntoDownloads(source, target.downloadsDir, source.name) { copied, _ ->
                        progress.value = Moving(before + copied, total)
                    }
                    DownloadIndex.moved(settings, record, dest)
                    done = before + length
                }
                // Marks the folder as the app's, so a later pick of this place adopts it.
                root?.let { File(StorageRelocationPlan.appFolder(it), ".telronix").apply { parentFile.mkdirs() }.createNewFile() }
                DesktopServices.prefs.update { it.copy(storageRootPending = root?.path ?: DEFAULT) }
                DesktopPaths.use(root)
                Moved(L.downloadsMigrated(records.size, target.downloadsDir.path), records.size)
            } finally {
                progress.value = null
            }
        }

        /**
         * At start, before TDLib opens: moves the cache to the pending root and makes that root
         * the current one. Returns the root to use (null: the default folders). A cache that
         * can't move stays where it is, with the root unchanged.
         */
        fun applyPending(prefs: DesktopPrefs): File? {
            val s = prefs.now
            val current = s.storageRoot.takeIf { it.isNotBlank() }?.let(::File)
            if (s.storageRootPending.isBlank()) return current
            val next = s.storageRootPending.takeIf { it != DEFAULT }?.let(::File)
            val from = DesktopPaths.layout(current).cacheDir
            val to = DesktopPaths.layout(next).cacheDir
            val ok = runCatching {
                if (from.exists() && from.absoluteFile != to.absoluteFile) {
                    to.parentFile?.mkdirs()
                    // A rename on one volume; across volumes a copy, then the old one goes.
                    if (!from.renameTo(to)) {
                        check(from.copyRecursively(to, overwrite = true)) { "copy of ${from.path} failed" }
                        from.deleteRecursively()
                    }
                }
            }.onFailure { Logger.w(TAG, "The cache could not move to ${to.path}", it) }.isSuccess
            prefs.update {
                if (ok) it.copy(storageRoot = next?.path.orEmpty(), storageRootPending = "") else it.copy(storageRootPending = "")
            }
            return if (ok) next else current
        }
    }

    /** The pending root that stands for the default folders (a blank one means no move). */
    private const val DEFAULT = "default"
}
