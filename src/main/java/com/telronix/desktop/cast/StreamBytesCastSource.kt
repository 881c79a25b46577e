package com.telronix.desktop.cast

import com.telronix.cast.CastReader
import com.telronix.cast.CastSource
import com.telronix.cast.FileCastSource
import com.telronix.desktop.player.StreamBytes
import com.telronix.desktop.player.TdMediaData
import java.io.EOFException
import java.io.File
import java.io.IOException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.openani.mediamp.source.MediaData
import org.openani.mediamp.source.UriMediaData

/**
 * Adapts a [StreamBytes] to the cast package's [CastSource].
 */
class StreamBytesCastSource(
    private val bytes: StreamBytes,
) : CastSource {
    override val length: Long get() = bytes.size

    override fun open(position: Long): CastReader =
        object : CastReader {
            // Each reader keeps its own position.
            private var at = position

            override fun read(
                buffer: ByteArray,
                offset: Int,
                length: Int,
            ): Int {
                if (at >= bytes.size) return -1
                // A read that hits EOF is retried a few times before giving up.
                repeat(SHORT_READ_RETRIES) {
                    // A null means nothing is ready at this position, so the call waits for bytes,
                    // bounded by the timeout.
                    val available = bytes.cachedAvailable(at) ?: blocking { bytes.awaitBytesAt(at) }
                    // Clamps to the caller's length, the bytes known to be ready and what is left
                    // of the file. For example, length 8192, 3000 ready and 10000 left gives 3000.
                    val wanted = minOf(length.toLong(), minOf(available, bytes.size - at)).toInt()
                    try {
                        // The return leaves read from inside repeat, so a successful read ends the
                        // retries; the position only advances when bytes actually came back.
                        return bytes.read(at, buffer, offset, wanted).also { read ->
                            if (read > 0) at += read
                        }
                    } catch (_: EOFException) {
                    }
                }
                throw IOException("Could not read at $at")
            }

            override fun close() {}
        }

    override fun askAgain(position: Long) = blocking { bytes.askAgain(position) }

    /**
     * Runs [block] on the calling thread, bounded by [READ_TIMEOUT_MS]; a timeout
     * surfaces as an [IOException].
     */
    private fun <T> blocking(block: suspend () -> T): T =
        try {
            // The timeout becomes an IOException, so callers only see I/O errors.
            runBlocking { withTimeout(READ_TIMEOUT_MS) { block() } }
        } catch (e: TimeoutCancellationException) {
            throw IOException("Telegram did not respond in time", e)
        }

    companion object {
        /** How many times a read that hits EOF is retried. */
        private const val SHORT_READ_RETRIES = 3

        /** Upper bound for a blocking call. */
        private const val READ_TIMEOUT_MS = 70_000L

        /**
         * Returns null for other media types and for a URI that is not an existing file.
         */
        fun of(data: MediaData): CastSource? =
            when (data) {
                is TdMediaData -> StreamBytesCastSource(data.bytes)
                // A local file is read through the cast package's FileCastSource.
                is UriMediaData -> File(data.uri).takeIf(File::isFile)?.let(::FileCastSource)
                else -> null
            }

        /** The media's file name, or "video" when it has none. */
        fun nameOf(data: MediaData): String =
            when (data) {
                is TdMediaData -> data.uri.substringAfterLast('/')
                is UriMediaData -> File(data.uri).name
                else -> "video"
            }
    }
}
