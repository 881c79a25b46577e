package com.telronix.player

import dev.g000sha256.tdl.TdlResult
import dev.g000sha256.tdl.dto.File
import dev.g000sha256.tdl.dto.FileDownloadedPrefixSize
import dev.g000sha256.tdl.dto.LocalFile
import dev.g000sha256.tdl.dto.RemoteFile
import dev.g000sha256.tdl.dto.UpdateFile
import kotlin.io.path.createTempFile
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

class TdByteWindowTest {
    private val disk = createTempFile("window").toFile()

    /** The library keeps its result constructor internal; the JVM constructor is reachable. */
    @Suppress("UNCHECKED_CAST")
    private fun <T> ok(value: T): TdlResult<T> = TdlResult.Success::class.java.constructors.single().newInstance(value) as TdlResult<T>

    private fun file(offset: Long, prefix: Long, active: Boolean) = File(
        7, 1000, 1000,
        LocalFile(disk.path, true, true, active, false, offset, prefix, prefix),
        RemoteFile("r", "u", true, true, 1000),
    )

    /**
     * A position that is not on disk makes TDLib download from there; the wait ends with the
     * run TDLib then reports, and the bytes are read from its partial file.
     */
    @Test
    fun waitsForBytesAndReadsThem(): Unit = runBlocking {
        val updates = MutableSharedFlow<UpdateFile>(extraBufferCapacity = 8)
        var current = file(0, 0, active = false)
        val requests = mutableListOf<Long>()
        val td = object : TdByteWindow.Calls {
            override val fileUpdates = updates
            override suspend fun getFile(fileId: Int) = ok(current)
            override suspend fun getFileDownloadedPrefixSize(fileId: Int, offset: Long): TdlResult<FileDownloadedPrefixSize> {
                val end = current.local.downloadOffset + current.local.downloadedPrefixSize
                return ok(FileDownloadedPrefixSize(if (offset >= current.local.downloadOffset && offset < end) end - offset else 0))
            }
            override suspend fun downloadFile(fileId: Int, priority: Int, offset: Long, limit: Long, synchronous: Boolean) =
                ok(current.also { requests += offset })
        }

        val window = TdByteWindow(td)
        window.watch(7)
        assertEquals(1000, window.lookUp())
        assertNull(window.cachedAvailable(600))

        val waiting = async { window.awaitBytesAt(600) }
        delay(100)
        assertEquals(listOf(600L), requests)
        disk.writeBytes(ByteArray(600) + ByteArray(400) { 42 })
        current = file(600, 400, active = true)
        updates.emit(UpdateFile(current))
        assertEquals(400, withTimeout(2_000) { waiting.await() })

        val buffer = ByteArray(10)
        assertEquals(10, window.read(600, buffer, 0, 10))
        assertEquals(42, buffer[9])
        window.close()
        disk.delete()
    }

    /**
     * The first play: the download's answer still says nothing is on disk, but the update with the
     * path was handled before the call resumed; the stale answer must not hide the path from [read].
     */
    @Test
    fun staleDownloadAnswerKeepsThePath(): Unit = runBlocking {
        val updates = MutableSharedFlow<UpdateFile>(extraBufferCapacity = 8)
        val blank = File(7, 1000, 1000, LocalFile("", true, false, false, false, 0, 0, 0), RemoteFile("r", "u", true, true, 1000))
        disk.writeBytes(ByteArray(1000) { 5 })
        val td = object : TdByteWindow.Calls {
            override val fileUpdates = updates
            override suspend fun getFile(fileId: Int) = ok(blank)
            override suspend fun getFileDownloadedPrefixSize(fileId: Int, offset: Long) = ok(FileDownloadedPrefixSize(1000 - offset))
            override suspend fun downloadFile(fileId: Int, priority: Int, offset: Long, limit: Long, synchronous: Boolean) =
                ok(blank).also { updates.emit(UpdateFile(file(0, 1000, active = false))); delay(100) }
        }
        val window = TdByteWindow(td)
        window.watch(7)
        window.lookUp()
        window.askAgainFrom(0)
        assertEquals(1000, window.awaitBytesAt(0))
        assertEquals(4, window.read(0, ByteArray(4), 0, 4))
        window.close()
        disk.delete()
    }

    /**
     * Low-storage mode: each request asks TDLib for only the window ahead of the read position, and
     * reads past the window's middle ask for the next one.
     */
    @Test
    fun lowStorageAsksOnlyTheWindowAhead(): Unit = runBlocking {
        val asked = mutableListOf<Pair<Long, Long>>()
        val td = object : TdByteWindow.Calls {
            override val fileUpdates = MutableSharedFlow<UpdateFile>()
            override suspend fun getFile(fileId: Int) = ok(file(0, 0, active = true))
            override suspend fun getFileDownloadedPrefixSize(fileId: Int, offset: Long) = ok(FileDownloadedPrefixSize(0))
            override suspend fun downloadFile(fileId: Int, priority: Int, offset: Long, limit: Long, synchronous: Boolean) =
                ok(file(offset, 0, active = true)).also { asked += offset to limit }
        }
        val window = TdByteWindow(td, ahead = 100)
        window.watch(7)
        window.lookUp()
        window.requestUnlessOnDisk(0)
        window.cachedAvailable(30)
        window.cachedAvailable(60)
        delay(100)
        window.close()
        assertEquals(listOf(0L to 100L, 60L to 100L), asked)
    }
}
