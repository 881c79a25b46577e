package com.telronix.desktop.player

import java.io.EOFException
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption

/**
 * A file on disk read with positional reads.
 *
 * Every byte is already there, so [awaitBytesAt] never waits and reading
 * past the end is an error.
 */
class LocalFileBytes(private val file: File) : StreamBytes {
  override val size: Long

  private val channel: FileChannel = FileChannel.open(file.toPath(), StandardOpenOption.READ)

  init {
    // The size is read once when the file is opened, so bytes appended later are never reported or
    // awaited.
    size = channel.size()
  }

  /**
   * Null at or past the end: with size 100, position 100 gives null and position 40 gives 60.
   */
  override fun cachedAvailable(position: Long): Long? =
    (size - position).takeIf { it > 0 }

  override suspend fun awaitBytesAt(position: Long): Long =
    cachedAvailable(position)
      ?: throw IOException("Read past the end of ${file.name} at $position")

  override fun read(position: Long, buffer: ByteArray, offset: Int, length: Int): Int {
    // A positional read leaves the channel's own position alone and may return fewer than length
    // bytes.
    val read = channel.read(ByteBuffer.wrap(buffer, offset, length), position)
    if (read < 0) throw EOFException("Short read at $position")
    return read
  }

  override fun close() {
    // Failures while closing are ignored.
    runCatching { channel.close() }
  }
}
