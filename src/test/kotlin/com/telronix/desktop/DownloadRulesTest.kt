package com.telronix.desktop

import com.telronix.data.CacheShelf
import com.telronix.data.DownloadRequest
import com.telronix.data.MediaItem
import com.telronix.data.OfflineDownloads
import kotlin.test.Test
import kotlin.test.assertEquals

/** The rules downloads rest on: queue order, and room on the disk. */
class DownloadRulesTest {
    private val mib = 1L shl 20

    @Test
    fun rowsSortByQueueOrderKeepingTiesInPlace() {
        fun row(id: Int, order: Long) = OfflineDownloads.Progress(DownloadRequest(MediaItem(1, id.toLong(), id, "v$id"), ""), order)
        val rows = listOf(row(1, 3), row(2, 1), row(3, 3), row(4, 2))
        assertEquals(listOf(2, 4, 1, 3), rows.sortedWith(ProgressOrderComparator()).map { it.fileId })
    }

    @Test
    fun evictsTheOldestCacheEntriesThatMakeRoomSparingOpenFiles() {
        val cached = listOf(
            CacheShelf.Held(fileId = 1, bytes = 300 * mib, updatedAt = 30),
            CacheShelf.Held(fileId = 2, bytes = 300 * mib, updatedAt = 10),
            CacheShelf.Held(fileId = 3, bytes = 300 * mib, updatedAt = 20),
        )
        // 1000 MiB left to fetch needs 1400 MiB with the headroom; 900 MiB free.
        val decision = RoomOnDisk.decide(1000 * mib, 0, cached, spared = setOf(3), freeBytes = 900 * mib, totalBytes = 100_000 * mib)
        assertEquals(RoomOnDisk.Decision.Evict(listOf(2, 1)), decision)
    }

    @Test
    fun tooLittleRoomSaysByHowMuchAndWhetherLowStorageWouldFit() {
        val short = RoomOnDisk.decide(2000 * mib, 500 * mib, emptyList(), emptySet(), 1000 * mib, 8000 * mib, streaming = true)
        // 1500 + 400 needed, 1000 free: 900 MiB short; a 250 MiB window (a quarter of the room) plus headroom fits.
        assertEquals(RoomOnDisk.Decision.NotEnoughSpace(900 * mib, fitsInLowStorage = true), short)
        assertEquals(RoomOnDisk.Decision.Proceed, RoomOnDisk.decide(0, 0, emptyList(), emptySet(), 0, 8000 * mib))
    }
}
