package com.telronix.online

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The movie hash subtitle services find a video's exact release by: the file size plus the
 * little-endian 64-bit words of its first and last 64 KiB, wrapping on overflow, as 16 hex digits.
 */
object MovieHash {
    private const val CHUNK = 64 * 1024

    suspend fun of(file: File): String = withContext(Dispatchers.IO) {
        RandomAccessFile(file, "r").use { f ->
            val size = f.length()
            var hash = size
            // A file under 64 KiB is read once from each end, as the services do.
            for (from in listOf(0L, maxOf(0L, size - CHUNK))) {
                val bytes = ByteArray(minOf(CHUNK.toLong(), size).toInt())
                f.seek(from)
                f.readFully(bytes)
                // A tail that doesn't fill the last word counts as padded with zeros.
                val words = ByteBuffer.wrap(bytes.copyOf((bytes.size + 7) / 8 * 8)).order(ByteOrder.LITTLE_ENDIAN).asLongBuffer()
                while (words.hasRemaining()) hash += words.get()
            }
            "%016x".format(hash)
        }
    }
}
