/*
 * Adapts a Telegram file to StreamBytes: cached, awaited and plain reads and re-requests go to a
 * TdByteWindow, while readOnDisk asks the client for the file's state and reads the local file
 * directly. start must run first because it sets up watching and fills size; until then size is 0
 * and readOnDisk returns -1 everywhere.
 */
package com.telronix.desktop.player

import com.telronix.data.getValueOrNull
import com.telronix.player.TdByteWindow
import dev.g000sha256.tdl.TdlClient
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.file.Paths
import java.nio.file.StandardOpenOption

/**
 * Seekable window over the Telegram file.
 * Owns a [TdByteWindow] (range downloader) and forwards the [StreamBytes] reads to it; [ahead] is its
 * low-storage window (0 downloads the whole file).
 */
class TdStreamBytes(
    private val td: TdlClient,
    val fileId: Int,
    ahead: Long = 0L,
) : StreamBytes {

    private val window = TdByteWindow(td, ahead)

    override var size: Long = 0
        private set

    val completed: Boolean get() = window.completed

    suspend fun start(from: Long? = null) {
        window.watch(fileId)
        size = window.lookUp()
        // A start position only triggers a request while the download is unfinished.
        if (from != null && !completed) window.requestUnlessOnDisk(from)
    }

    override fun cachedAvailable(position: Long): Long? = window.cachedAvailable(position)

    override suspend fun awaitBytesAt(position: Long): Long = window.awaitBytesAt(position)

    override fun read(position: Long, buffer: ByteArray, offset: Int, length: Int): Int =
        window.read(position, buffer, offset, length)

    override suspend fun askAgain(position: Long) {
        window.askAgainFrom(position)
    }

    override suspend fun readOnDisk(position: Long, buffer: ByteArray, offset: Int, length: Int): Int {
        if (position >= size) return -1       // end of file
        val file = td.getFile(fileId).getValueOrNull() ?: return 0

        // A finished file has every byte from position to the end, e.g. size 1000 at position 400
        // gives 600; otherwise only the downloaded run starting at position counts.
        val available = if (file.local.isDownloadingCompleted) {
            size - position
        } else {
            td.getFileDownloadedPrefixSize(fileId, position).getValueOrNull()?.size ?: 0L
        }
        if (available <= 0) return 0        // nothing downloaded here yet

        val path = file.local.path.takeIf { it.isNotBlank() } ?: return 0
        // Capping at available keeps the read inside downloaded bytes: length 4096 with 1000
        // available reads 1000; a negative channel result becomes 0.
        val toRead = minOf(length.toLong(), available).toInt()
        return FileChannel.open(Paths.get(path), StandardOpenOption.READ).use { channel ->
            channel.read(ByteBuffer.wrap(buffer, offset, toRead), position).coerceAtLeast(0)
        }
    }

    override fun close() = window.close()
}
