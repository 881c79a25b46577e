package com.telronix.data

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** One video to download: [item] as it was picked, and the title of the chat it came from. */
data class DownloadRequest(val item: MediaItem, val chatTitle: String) {
    val fileId: Int get() = item.fileId
    val chatId: Long get() = item.chatId
    val messageId: Long get() = item.messageId
    val title: String get() = item.title
    /** Zero while Telegram has not said how big the file is. */
    val sizeBytes: Long get() = item.sizeBytes
}

/**
 * The downloads under way in this run, by TDLib file id: what the screens show while a runner
 * fetches them. A row stays after a cancel or a failure (with the bytes it had), so it can be
 * restarted or dropped; a finished download leaves for the download index.
 */
object OfflineDownloads {
    /** Where a download stands. */
    enum class Stage { Queued, Downloading, Offline, Moving, Failed, Cancelled }

    /**
     * One download. [order] is its place in the queue (first started, first shown);
     * [bytesPerSecond] is smoothed over the samples; [error] says why a failed one stopped.
     */
    data class Progress(
        val request: DownloadRequest,
        val order: Long,
        val stage: Stage = Stage.Queued,
        val downloadedBytes: Long = 0,
        val bytesPerSecond: Long = 0,
        val error: String? = null,
        val sampledAt: Long = 0,
    ) {
        val fileId: Int get() = request.fileId
        val title: String get() = request.title
        val totalBytes: Long get() = request.sizeBytes
        /** Still on its way: queued, fetching, waiting for the network or moving into Downloads. */
        val busy: Boolean get() = stage != Stage.Failed && stage != Stage.Cancelled
        /** Null while the size is unknown. */
        val fraction: Float? get() = totalBytes.takeIf { it > 0 }?.let { (downloadedBytes.toFloat() / it).coerceIn(0f, 1f) }
    }

    /** What fetches the bytes: the desktop's download runner. */
    interface Runner {
        fun enqueue(request: DownloadRequest)
        fun cancel(fileId: Int)
    }

    private val queue = AtomicLong()
    private val _active = MutableStateFlow<Map<Int, Progress>>(emptyMap())
    val active: StateFlow<Map<Int, Progress>> = _active.asStateFlow()

    /** The rows in queue order. */
    val ordered: List<Progress> get() = _active.value.values.sortedBy { it.order }

    /**
     * Queues [item] on [runner]. A video already on its way is left alone; one its chat forbids
     * saving is refused at once, so no byte of it is fetched.
     */
    fun start(runner: Runner, item: MediaItem, chatTitle: String) {
        if (isDownloading(item.fileId)) return
        val request = DownloadRequest(item, chatTitle)
        // A restarted row keeps its place and its bytes.
        val before = _active.value[item.fileId]
        val row = Progress(request, before?.order ?: queue.incrementAndGet(), downloadedBytes = before?.downloadedBytes ?: 0)
        if (!item.canBeSaved) {
            put(row.copy(stage = Stage.Failed, error = ContentProtection.NOT_SAVABLE))
            return
        }
        put(row)
        runner.enqueue(request)
    }

    fun cancel(runner: Runner, fileId: Int) = runner.cancel(fileId)

    fun isDownloading(fileId: Int): Boolean = _active.value[fileId]?.busy == true

    /**
     * Records that [bytes] of [fileId] are on disk now. The rate is the bytes since the last
     * sample over the time since, averaged with the previous rate so one slow second doesn't
     * halve the figure.
     */
    fun sample(fileId: Int, bytes: Long, now: Long = System.currentTimeMillis()) = change(fileId) { p ->
        val elapsed = now - p.sampledAt
        val rate = if (p.sampledAt == 0L || elapsed <= 0) p.bytesPerSecond
        else ((bytes - p.downloadedBytes).coerceAtLeast(0) * 1000 / elapsed).let { if (p.bytesPerSecond == 0L) it else (p.bytesPerSecond + it) / 2 }
        p.copy(downloadedBytes = bytes, bytesPerSecond = rate, sampledAt = now,
            stage = if (p.stage == Stage.Queued) Stage.Downloading else p.stage)
    }

    /** Changes the row of [fileId], if there is one. */
    fun change(fileId: Int, change: (Progress) -> Progress) =
        _active.update { rows -> rows[fileId]?.let { rows + (fileId to change(it)) } ?: rows }

    fun put(row: Progress) = _active.update { it + (row.fileId to row) }

    /** Forgets the row of [fileId]: finished, or dropped with its partial bytes. */
    fun remove(fileId: Int) = _active.update { it - fileId }
}

/** How the Downloads page lists finished downloads; the choice is saved in the settings. */
object DownloadShelf {
    enum class Sort { Newest, Oldest, Title, Size }

    /** The saved choice; an unknown or blank name is [Sort.Newest]. */
    fun sortOf(name: String): Sort = Sort.entries.firstOrNull { it.name == name } ?: Sort.Newest

    /** [records] in [sort] order; [bytes] gives each one's size on disk. */
    fun sort(records: List<ResumeRecord>, sort: Sort, bytes: (ResumeRecord) -> Long): List<ResumeRecord> = when (sort) {
        Sort.Newest -> records.sortedByDescending { it.updatedAt }
        Sort.Oldest -> records.sortedBy { it.updatedAt }
        Sort.Title -> records.sortedBy { it.title.lowercase() }
        Sort.Size -> records.sortedByDescending(bytes)
    }
}

/** The watch cache as the disk check sees it: the streamed videos TDLib still holds. */
object CacheShelf {
    /** One cached video: its file, the bytes it takes and when it was last played. */
    data class Held(val fileId: Int, val bytes: Long, val updatedAt: Long, val chatId: Long = 0, val messageId: Long = 0)

    /** The cached videos with the bytes TDLib has of each, under their current file ids. */
    suspend fun held(settings: SettingsStore): List<Held> = settings.cachedVideosNow().map { r ->
        val id = runCatching { Td.currentFileId(r.chatId, r.messageId, r.fileId) }.getOrDefault(r.fileId)
        Held(id, runCatching { Td.localDownloadedBytes(id) }.getOrDefault(0L), r.updatedAt, r.chatId, r.messageId)
    }
}
