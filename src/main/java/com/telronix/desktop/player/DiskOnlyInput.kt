package com.telronix.desktop.player

import java.io.IOException

import kotlinx.coroutines.runBlocking

import org.openani.mediamp.io.SeekableInput

/**
 * A [SeekableInput] that only reads bytes already in the disk cache.
 * A read whose bytes aren't on the disk yet throws an [IOException].
 */
class DiskOnlyInput(private val bytes: StreamBytes) : SeekableInput {
    /**
     * Volatile so other threads see the latest position and closed flag.
     */
    @Volatile private var pos = 0L
    @Volatile private var closed = false

    override val position: Long get() = pos
    override val size: Long get() = bytes.size

    /** Complete-file bytes not yet consumed by this exclusive input. */
    override val bytesRemaining: Long get() = (size - pos).coerceAtLeast(0L)

    override fun seekTo(position: Long) {
        // Seeking past the end is allowed; the next read returns -1.
        if (position < 0) throw IOException("Negative seek $position")
        if (closed) throw IOException("Input closed")
        pos = position
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (closed) throw IOException("Input closed")
        // A zero-length read returns 0 before the end check, even at the end.
        if (length == 0) return 0
        // Compare against the complete file length, not the bytes already on disk.
        if (pos >= size) return -1
        return runBlocking {
            // Blocks the caller until the read returns. Negative means end of stream; zero means
            // the bytes aren't cached yet.
            bytes.readOnDisk(pos, buffer, offset, length)
        }.also { if (it < 0) return -1 else if (it == 0) throw IOException("Not on the disk yet at $pos") }
            .also { pos += it }
    }

    override fun close() {
        // Only sets the flag; later seeks and reads throw.
        closed = true
    }
}
