// Stand-in for mediamp's org.openani.mediamp.io.SeekableInput (the library is not served): the
// members the project's inputs implement.
package org.openani.mediamp.io

/** A source of bytes the renderer seeks in and reads from sequentially. */
interface SeekableInput : AutoCloseable {
    /** Bytes from the start to the read position. */
    val position: Long

    /** Length of the whole source in bytes. */
    val size: Long

    /** Bytes between [position] and the end. */
    val bytesRemaining: Long

    fun seekTo(position: Long)

    /** Reads up to [length] bytes; -1 at the end. */
    fun read(buffer: ByteArray, offset: Int, length: Int): Int
}
