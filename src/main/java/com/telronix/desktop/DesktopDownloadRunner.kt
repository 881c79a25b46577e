package com.telronix.desktop

import com.telronix.data.CacheShelf
import com.telronix.data.Connectivity
import com.telronix.data.DiskInfo
import com.telronix.data.DownloadFiles
import com.telronix.data.DownloadRequest
import com.telronix.data.Failures
import com.telronix.data.LocalFileAvailability
import com.telronix.data.NetworkStatus
import com.telronix.data.OfflineDownloads
import com.telronix.data.OfflineDownloads.Stage
import com.telronix.data.ResumeRecord
import com.telronix.data.SettingsStore
import com.telronix.data.Td
import com.telronix.desktop.player.ActiveStreams
import com.telronix.desktop.player.stopDownload
import com.telronix.i18n.L
import com.telronix.platform.JobFailures
import com.telronix.platform.Logger
import com.telronix.platform.TransferNotifier
import java.io.File
import java.io.IOException
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Fetches the downloads queued through [OfflineDownloads] and files them in the Downloads folder.
 *
 * Each request runs [fetchDownload] in a slot of its own (at most [SLOTS] at once); its steps
 * come back here: a complete file is moved out of TDLib's cache into [downloadsDir] and listed in
 * the [DownloadIndex], a short disk evicts watch-cache entries first ([RoomOnDisk]), an offline
 * one waits for [NetworkOnlineRequeuer], a stale file reference is asked for again once.
 */
class DesktopDownloadRunner(
    private val settings: SettingsStore,
    private val net: Connectivity = DesktopConnectivity,
    private val downloadsDir: () -> File = { DesktopPaths.downloadsDir },
    private val cacheDir: () -> File = { DesktopPaths.cacheDir },
) : OfflineDownloads.Runner {

    /** A download that landed in the Downloads folder as [file]. */
    data class Finished(val fileId: Int, val title: String, val file: File)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + JobFailures.handler(TAG))
    private val slots = Semaphore(SLOTS)
    private val jobs = ConcurrentHashMap<Int, Job>()
    private val requests = ConcurrentHashMap<Int, DownloadRequest>()
    // Messages whose file reference was already asked for again; a second stale answer fails.
    private val refreshed = ConcurrentHashMap.newKeySet<String>()
    // Cancelled requests, by identity: a restart comes as a new request, so the steps a cancelled
    // fetch still finishes (under NonCancellable) are told apart from the restart's and ignored.
    private val stopped = Collections.synchronizedSet(Collections.newSetFromMap(IdentityHashMap<DownloadRequest, Boolean>()))

    private val _finished = MutableSharedFlow<Finished>(extraBufferCapacity = 16)
    /** Each download that finished, for the "downloaded" toast. */
    val finished: SharedFlow<Finished> = _finished.asSharedFlow()

    /** The progress notifications; set by the window's wiring ([DesktopStorage.setNotifier]). */
    val notifier: TransferNotifier get() = DesktopStorage.notifier

    override fun enqueue(request: DownloadRequest) {
        requests[request.fileId] = request
        launch(request)
    }

    /** Stops a download but keeps its row and bytes, so it can be restarted. Too late once moving. */
    override fun cancel(fileId: Int) {
        val row = OfflineDownloads.active.value[fileId] ?: return
        if (row.stage == Stage.Moving) return
        stopped += row.request
        OfflineDownloads.change(fileId) { it.copy(stage = Stage.Cancelled, bytesPerSecond = 0) }
        jobs.remove(fileId)?.cancel()
        scope.launch {
            stopDownload(fileId)
            notifier.cancel(fileId.toLong())
            val landed = runCatching { Td.localDownloadedBytes(fileId) }.getOrDefault(row.downloadedBytes)
            OfflineDownloads.change(fileId) { it.copy(downloadedBytes = landed) }
        }
    }

    /** Stops a download and deletes what it had fetched; its row goes. */
    suspend fun drop(fileId: Int) {
        OfflineDownloads.active.value[fileId]?.let { stopped += it.request }
        jobs.remove(fileId)?.cancel()
        notifier.cancel(fileId.toLong())
        // A file a stream still reads from keeps its bytes.
        if (!ActiveStreams.isOpen(fileId)) runCatching { Td.deleteFile(fileId) }
        OfflineDownloads.remove(fileId)
        requests.remove(fileId)
    }

    private fun launch(request: DownloadRequest) {
        if (request in stopped) return
        OfflineDownloads.change(request.fileId) { it.copy(stage = Stage.Queued, error = null) }
        val job = scope.launch(start = CoroutineStart.LAZY) {
            slots.withPermit {
                OfflineDownloads.change(request.fileId) { if (it.stage == Stage.Queued) it.copy(stage = Stage.Downloading) else it }
                coroutineScope { fetchDownload(this@DesktopDownloadRunner, request) }
            }
        }
        jobs[request.fileId] = job
        job.invokeOnCompletion { jobs.remove(request.fileId, job) }
        job.start()
    }

    // ---- the steps fetchDownload takes ----

    /** TDLib already has the whole file: straight to the move. */
    fun completeFromLocal(request: DownloadRequest) = startMove(request)

    /** The volume TDLib's cache is on, where the bytes land first. */
    fun cacheDisk(): DiskInfo = DiskInfo.of(cacheDir())

    /**
     * The disk is [shortfall] bytes short: evicts the oldest watch-cache entries when that makes
     * the file fit (never one a stream reads, nor this file) and queues it again; otherwise fails.
     */
    suspend fun makeRoomFor(request: DownloadRequest, landedBytes: Long, shortfall: Long) {
        val held = CacheShelf.held(settings)
        val disk = cacheDisk()
        val decision = RoomOnDisk.decide(
            sizeBytes = request.sizeBytes,
            partialBytes = landedBytes,
            cached = held,
            spared = ActiveStreams.openIds() + request.fileId,
            freeBytes = disk.freeBytes,
            totalBytes = disk.totalBytes,
        )
        Logger.i(TAG, "${request.title} is ${shortfall / 1_048_576} MiB short: $decision")
        when (decision) {
            RoomOnDisk.Decision.Proceed -> requeueWithResource(this, request)
            is RoomOnDisk.Decision.Evict -> {
                for (id in decision.fileIds) {
                    runCatching { Td.deleteFile(id) }
                    held.filter { it.fileId == id }.forEach { settings.forgetCachedVideo(it.chatId, it.messageId) }
                }
                requeueWithResource(this, request)
            }
            is RoomOnDisk.Decision.NotEnoughSpace -> failNoSpace(this, request, landedBytes, decision.shortBytes)
        }
    }

    fun offline(): Boolean = net.status.value == NetworkStatus.Offline

    /** No session came within the wait: held while offline, failed otherwise. */
    suspend fun reportNoSession(request: DownloadRequest) = failUnlessHeld(this, request)

    /**
     * The session came up after the wait: when the file got whole meanwhile (a stream or another
     * request fetched it), that finishes the download and true comes back.
     */
    suspend fun trySession(request: DownloadRequest): Boolean {
        if (Td.localFileAvailability(request.fileId) != LocalFileAvailability.Complete) return false
        completeFromLocal(request)
        return true
    }

    /**
     * Asks the message again for a fresh file reference and queues the download under the file id
     * it gives; false when that was tried already or the message can't be read.
     */
    suspend fun refreshFileReference(request: DownloadRequest): Boolean {
        if (request in stopped || !refreshed.add(request.item.id)) return false
        val fresh = runCatching { Td.refreshMedia(request.chatId, request.messageId) }.getOrNull() ?: return false
        val next = request.copy(item = request.item.copy(fileId = fresh.fileId))
        if (next.fileId != request.fileId) {
            val row = OfflineDownloads.active.value[request.fileId]
            OfflineDownloads.remove(request.fileId)
            requests.remove(request.fileId)
            row?.let { OfflineDownloads.put(it.copy(request = next)) }
        }
        enqueue(next)
        return true
    }

    suspend fun finishFetch(request: DownloadRequest, error: String?) =
        com.telronix.desktop.finishFetch(this, request, Ref.ObjectRef<String?>().also { it.element = error })

    /** Moves the finished file into the Downloads folder and lists it, off the fetch's job. */
    fun startMove(request: DownloadRequest) {
        if (request in stopped) return
        OfflineDownloads.change(request.fileId) { it.copy(stage = Stage.Moving, bytesPerSecond = 0) }
        scope.launch { move(request) }
    }

    private suspend fun move(request: DownloadRequest) {
        val id = request.fileId
        try {
            // Moving the file from under a stream that reads it would break playback: wait for the
            // player to let go.
            while (ActiveStreams.isOpen(id)) delay(1000)
            val source = Td.localFilePath(id)?.let(::File) ?: throw IOException(L.playerDownloadIncomplete)
            val name = DownloadFiles.safeName(request.item.fileName.ifBlank { request.title })
            val dest = DownloadFiles.moveIntoDownloads(source, downloadsDir(), name) { copied, _ ->
                OfflineDownloads.change(id) { it.copy(downloadedBytes = copied) }
            }
            // TDLib forgets its copy, which is now in Downloads.
            runCatching { Td.deleteFile(id) }
            val record = ResumeRecord.of(request.item, request.chatTitle, 0, request.item.durationSec * 1000L)
                .copy(localPath = dest.absolutePath)
            DownloadIndex.add(settings, record)
            OfflineDownloads.remove(id)
            requests.remove(id)
            refreshed.remove(request.item.id)
            _finished.tryEmit(Finished(id, request.title, dest))
            notifier.complete(id.toLong(), L.downloadsFinished(request.title), dest.parent, null)
        } catch (e: Exception) {
            Logger.w(TAG, "Could not move ${request.title} into Downloads", e)
            fail(request, runCatching { Td.localDownloadedBytes(id) }.getOrDefault(0L), Failures.humanise(e))
        }
    }

    /** Offline: the row waits in [Stage.Offline] until [requeue] is called when back online. */
    fun hold(request: DownloadRequest) {
        if (request in stopped) return
        OfflineDownloads.change(request.fileId) { it.copy(stage = Stage.Offline, bytesPerSecond = 0) }
        notifier.cancel(request.fileId.toLong())
    }

    /** The download stopped for good with [message]; the row keeps the [landedBytes] it had. */
    fun fail(request: DownloadRequest, landedBytes: Long, message: String) {
        if (request in stopped) return
        OfflineDownloads.change(request.fileId) {
            it.copy(stage = Stage.Failed, error = message, downloadedBytes = landedBytes, bytesPerSecond = 0)
        }
        notifier.complete(request.fileId.toLong(), request.title, message, null)
    }

    /** Queues a held download again. */
    fun requeue(fileId: Int) {
        requests[fileId]?.let(::launch)
    }

    /** Queues [request] again; it starts once a slot is free (this one, when called from a fetch). */
    suspend fun resourceAndRequeue(request: DownloadRequest) = launch(request)

    companion object {
        private const val TAG = "DesktopDownloads"

        /** Downloads fetched at once; the rest wait in the queue. */
        private const val SLOTS = 2

        val FAILED_TEXT: String get() = L.downloadsFailed
    }
}
