package com.telronix.cast

import java.io.File
import java.io.RandomAccessFile

/** Reads a [CastSource] forward from the position it was opened at. */
interface CastReader : AutoCloseable {
    /** Like [java.io.InputStream.read]: the count read, or -1 at the end. */
    fun read(buffer: ByteArray, offset: Int, length: Int): Int

    override fun close()
}

/**
 * The bytes of one video as the cast server sees them: a known [length] and readers that can
 * start anywhere, so range requests from the receiver can be answered.
 */
interface CastSource {
    val length: Long

    fun open(position: Long): CastReader

    /** Asks the source once more for bytes at [position] after a read there failed. */
    fun askAgain(position: Long) = Unit
}

/** A file on this computer. */
class FileCastSource(private val file: File) : CastSource {
    override val length: Long get() = file.length()

    override fun open(position: Long): CastReader = object : CastReader {
        private val raf = RandomAccessFile(file, "r").apply { seek(position) }
        override fun read(buffer: ByteArray, offset: Int, length: Int) = raf.read(buffer, offset, length)
        override fun close() = raf.close()
    }
}
