package com.telronix.player

import dev.g000sha256.tdl.TdlClient
import dev.g000sha256.tdl.TdlResult
import dev.g000sha256.tdl.dto.File
import dev.g000sha256.tdl.dto.FileDownloadedPrefixSize
import dev.g000sha256.tdl.dto.UpdateFile
import java.io.EOFException
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Paths
import java.nio.file.StandardOpenOption
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Reads a Telegram file while TDLib downloads it: asks TDLib to download from where the reader is,
 * follows the file's updates, and reads the bytes already in TDLib's partial file on disk.
 *
 * TDLib keeps one download offset per file, so a new request moves the download; a request is only
 * made when the position is neither on disk nor just ahead of the running download.
 *
 * With [ahead] above 0 (low-storage mode) a request downloads only that many bytes from the read
 * position, and is made again as the reads move on; 0 downloads the whole rest of the file.
 */
class TdByteWindow internal constructor(private val td: Calls, private val ahead: Long = 0L) {
    constructor(client: TdlClient, ahead: Long = 0L) : this(ClientCalls(client), ahead)

    /** The TDLib calls the window makes, named as on [TdlClient]; a test answers them without TDLib. */
    internal interface Calls {
        val fileUpdates: Flow<UpdateFile>
        suspend fun getFile(fileId: Int): TdlResult<File>
        suspend fun getFileDownloadedPrefixSize(fileId: Int, offset: Long): TdlResult<FileDownloadedPrefixSize>
        suspend fun downloadFile(fileId: Int, priority: Int, offset: Long, limit: Long, synchronous: Boolean): TdlResult<File>
    }

    private class ClientCalls(private val client: TdlClient) : Calls {
        override val fileUpdates: Flow<UpdateFile> get() = client.fileUpdates
        override suspend fun getFile(fileId: Int) = client.getFile(fileId)
        override suspend fun getFileDownloadedPrefixSize(fileId: Int, offset: Long) =
            client.getFileDownloadedPrefixSize(fileId, offset)
        override suspend fun downloadFile(fileId: Int, priority: Int, offset: Long, limit: Long, synchronous: Boolean) =
            client.downloadFile(fileId, priority, offset, limit, synchronous)
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val latest = MutableStateFlow<File?>(null)
    private var fileId = 0

    /** The last run TDLib reported on disk, as start and end; read positions inside it need no call. */
    @Volatile private var knownRun = 0L to 0L
    @Volatile private var channel: Pair<String, FileChannel>? = null

    /** Where the last request's window starts; none asked yet, the first read asks. */
    @Volatile private var askedFrom = -ahead

    val completed: Boolean get() = latest.value?.local?.isDownloadingCompleted == true

    /** Follows [fileId]'s updates; subscribed before this returns, so no update is missed. */
    fun watch(fileId: Int) {
        this.fileId = fileId
        scope.launch(start = CoroutineStart.UNDISPATCHED) {
            td.fileUpdates.filter { it.file.id == fileId }.collect { latest.value = it.file }
        }
    }

    /** The file's size in bytes, from TDLib; the expected size while the exact one is unknown. */
    suspend fun lookUp(): Long {
        val file = when (val result = td.getFile(fileId)) {
            is TdlResult.Success -> result.result
            is TdlResult.Failure -> throw IOException(result.message)
        }
        latest.compareAndSet(null, file)
        return sizeOf(file)
    }

    suspend fun requestUnlessOnDisk(from: Long) {
        if (prefixAt(from) <= 0) request(from)
    }

    /** Bytes readable from [position] without waiting, or null when none are known to be there. */
    fun cachedAvailable(position: Long): Long? {
        val file = latest.value ?: return null
        val size = sizeOf(file)
        if (position < 0 || position >= size) return null
        if (file.local.isDownloadingCompleted) return size - position
        keepAhead(position)
        val start = file.local.downloadOffset
        val end = start + file.local.downloadedPrefixSize
        if (position in start until end) return end - position
        val (runStart, runEnd) = knownRun
        return if (position in runStart until runEnd) runEnd - position else null
    }

    /** Waits until bytes at [position] are on disk and returns how many follow it without a gap. */
    suspend fun awaitBytesAt(position: Long): Long {
        while (true) {
            cachedAvailable(position)?.let { return it }
            val prefix = prefixAt(position)
            if (prefix > 0) return prefix
            if (!downloadReaches(position)) request(position)
            // Any update may bring the bytes; the timeout asks TDLib again in case one was missed.
            withTimeoutOrNull(WAIT_MS) { latest.drop(1).first() }
        }
    }

    /** A positional read of TDLib's file on disk; the caller has made sure the bytes are there. */
    fun read(position: Long, buffer: ByteArray, offset: Int, length: Int): Int {
        val path = latest.value?.local?.path?.takeIf { it.isNotBlank() }
            ?: throw IOException("File $fileId is not on disk yet")
        val open = channel?.takeIf { it.first == path }
            ?: (path to FileChannel.open(Paths.get(path), StandardOpenOption.READ)).also { fresh ->
                channel?.second?.let { runCatching { it.close() } }
                channel = fresh
            }
        val read = open.second.read(ByteBuffer.wrap(buffer, offset, length), position)
        if (read < 0) throw EOFException("Short read at $position")
        return read
    }

    /** Asks TDLib again to download from [position], for a download that stopped moving. */
    suspend fun askAgainFrom(position: Long) {
        request(position)
    }

    fun close() {
        scope.cancel()
        channel?.second?.let { runCatching { it.close() } }
        channel = null
    }

    /** Downloaded bytes from [position] without a gap, across every part TDLib holds. */
    private suspend fun prefixAt(position: Long): Long {
        val size = (td.getFileDownloadedPrefixSize(fileId, position) as? TdlResult.Success)?.result?.size ?: 0L
        if (size > 0) knownRun = position to position + size
        return size
    }

    /** Whether the running download starts at or before [position] and is close to reaching it. */
    private fun downloadReaches(position: Long): Boolean {
        val local = latest.value?.local ?: return false
        val end = local.downloadOffset + local.downloadedPrefixSize
        return local.isDownloadingActive && local.downloadOffset <= position && position - end <= NEAR_BYTES
    }

    /**
     * In low-storage mode, asks for the window from [position] once reads are past the last one's
     * middle, or before its start (a seek back).
     */
    private fun keepAhead(position: Long) {
        if (ahead <= 0 || position - askedFrom in 0 until ahead / 2) return
        askedFrom = position
        scope.launch { request(position) }
    }

    private suspend fun request(from: Long) {
        // Limit 0 downloads to the end, [ahead] only the window; TDLib moves the file's one download
        // to the new offset and skips the parts it already holds.
        askedFrom = from
        val before = latest.value
        val result = td.downloadFile(fileId, PRIORITY, from, ahead, false)
        // The answer is older than any update that came in meanwhile (TDLib sends those first, but
        // this call may resume after the update collector): it must not undo their path and bytes.
        if (result is TdlResult.Success) latest.compareAndSet(before, result.result)
    }

    private fun sizeOf(file: File): Long = if (file.size > 0) file.size else file.expectedSize

    private companion object {
        /** Streaming outranks the background downloads (TDLib priorities run 1 to 32). */
        const val PRIORITY = 32
        const val WAIT_MS = 1_000L

        /** How far ahead of the download a reader may be and still wait for it rather than move it. */
        const val NEAR_BYTES = 2L shl 20
    }
}
