package com.telronix.desktop.player

import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.openani.mediamp.io.SeekableInput
import org.openani.mediamp.source.SeekableInputMediaData

/**
 * Random access to a video's bytes that may still be arriving: a Telegram download, a local file,
 * or several parts joined. Positions are absolute from the start of the media.
 */
interface StreamBytes {
    /** The whole media's length in bytes. */
    val size: Long

    /** Bytes readable at [position] right now, or null when none are known to be there. */
    fun cachedAvailable(position: Long): Long?

    /** Waits for bytes at [position] and returns how many are readable from there. */
    suspend fun awaitBytesAt(position: Long): Long

    /** Reads bytes the caller knows are there (see [cachedAvailable] and [awaitBytesAt]). */
    fun read(position: Long, buffer: ByteArray, offset: Int, length: Int): Int

    /** Nudges a source that stopped delivering at [position]; nothing for sources that cannot stall. */
    suspend fun askAgain(position: Long) = Unit

    /**
     * Reads only what is already on disk, never starting a download: -1 at the end, 0 when the
     * bytes at [position] are not there yet.
     */
    suspend fun readOnDisk(position: Long, buffer: ByteArray, offset: Int, length: Int): Int {
        if (position >= size) return -1
        val available = cachedAvailable(position) ?: return 0
        return read(position, buffer, offset, minOf(length.toLong(), available).toInt())
    }

    fun close()
}

/**
 * Telegram media for the renderer: each input it opens reads [bytes], waiting for bytes that are
 * still downloading. [uri] names the media (its file name is the last segment).
 */
class TdMediaData(val bytes: StreamBytes, override val uri: String) : SeekableInputMediaData {
    override suspend fun createInput(): SeekableInput = WaitingInput(bytes)

    override fun close() = bytes.close()
}

/**
 * A [SeekableInput] over [StreamBytes] whose reads block until their bytes arrive. Closing it
 * cancels a read that is still waiting, so a seek never sits behind a read of the old position.
 */
private class WaitingInput(private val bytes: StreamBytes) : SeekableInput {
    @Volatile private var pos = 0L
    @Volatile private var closed = false

    /** Parent of the waits, cancelled by [close]. */
    private val waits = Job()

    override val position: Long get() = pos
    override val size: Long get() = bytes.size
    override val bytesRemaining: Long get() = (size - pos).coerceAtLeast(0L)

    override fun seekTo(position: Long) {
        if (position < 0) throw IOException("Negative seek $position")
        pos = position
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (closed) throw IOException("Input closed")
        if (length == 0) return 0
        if (pos >= size) return -1
        val available = bytes.cachedAvailable(pos) ?: try {
            runBlocking(waits) { bytes.awaitBytesAt(pos) }
        } catch (e: CancellationException) {
            throw IOException("Input closed", e)
        }
        val read = bytes.read(pos, buffer, offset, minOf(length.toLong(), available).toInt())
        if (read > 0) {
            pos += read
            StreamReads.delivered.addAndGet(read.toLong())
        }
        return read
    }

    override fun close() {
        closed = true
        waits.cancel()
    }
}
