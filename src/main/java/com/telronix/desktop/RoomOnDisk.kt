package com.telronix.desktop

import com.telronix.data.CacheShelf
import com.telronix.data.StorageRelocationPlan
import com.telronix.i18n.L
import com.telronix.player.LowStorageWindow
import java.io.File

/**
 * Decides whether a file can be downloaded to the volume, which cache entries
 * have to be evicted first, or by how much the volume falls short.
 *
 * Pure - every fact is an argument.
 */
internal object RoomOnDisk {

    sealed interface Decision {
        /** The file fits. Start it. */
        data object Proceed : Decision

        /**
         * It fits once these cache entries are dropped. They are the oldest
         * first and never one of the spared file ids.
         */
        data class Evict(val fileIds: List<Int>) : Decision

        /**
         * It does not fit, whatever is evicted.
         *
         * [fitsInLowStorage] says whether holding back only a window of the
         * file would have made it fit.
         */
        data class NotEnoughSpace(
            val shortBytes: Long,
            val fitsInLowStorage: Boolean = false,
        ) : Decision
    }

    /**
     * [freeBytes] is what the volume has free now; evicted cache entries add
     * their bytes to it.
     *
     * [spared] are file ids that must survive the eviction.
     *
     * [lowStorage] marks a download limited to [LowStorageWindow.windowBytes]:
     * only the window has to fit.
     *
     * [streaming] says the file is being played while it downloads; only then
     * does [Decision.NotEnoughSpace.fitsInLowStorage] report whether the window
     * would fit.
     */
    fun decide(
        sizeBytes: Long,
        partialBytes: Long,
        cached: List<CacheShelf.Held>,
        spared: Set<Int>,
        freeBytes: Long,
        totalBytes: Long,
        lowStorage: Boolean = false,
        streaming: Boolean = false,
    ): Decision {
        // Without a known size or volume total there is no basis for the check.
        if (sizeBytes <= 0 || totalBytes <= 0) return Decision.Proceed

        // Oldest first: the cache keeps what was touched last.
        val candidates = cached
            .distinctBy { it.fileId }
            .filterNot { it.fileId in spared }
            .sortedBy { it.updatedAt }

        // The window is measured against the free space plus every evictable
        // cache entry. Only what is left to take counts - a resumed
        // part-file's bytes are already on disk. 419430400 bytes is 400 MiB.
        val remaining = (sizeBytes - partialBytes).coerceAtLeast(0)
        val claimable = freeBytes + candidates.sumOf { it.bytes.coerceAtLeast(0) }
        val windowNeeded = LowStorageWindow.roomNeeded(
            remainingBytes = remaining,
            windowBytes = LowStorageWindow.windowBytes(
                volumeTotalBytes = claimable,
                desiredBytes = 419_430_400L,
            ),
        ) + 419_430_400L
        // Both paths keep 400 MiB spare. Example: 1000 MiB size with 200 MiB partial needs 1200
        // MiB.
        val needed = if (lowStorage) windowNeeded
        else remaining + 419_430_400L

        // Enough free space means nothing is evicted, even when cache entries exist.
        if (freeBytes >= needed) return Decision.Proceed

        var available = freeBytes
        val victims = ArrayList<Int>()
        for (entry in candidates) {
            // The check comes before adding, so the victims are the shortest oldest-first run that
            // covers the need.
            if (available >= needed) break
            victims += entry.fileId
            // Negative sizes count as zero, matching claimable.
            available += entry.bytes.coerceAtLeast(0)
        }

        // The loop only ends short after taking every candidate, so available here equals
        // claimable. The window hint is offered only when the download is not already limited and
        // is being streamed. Example: needed 1200 MiB and available 1000 MiB give shortBytes of
        // 200 MiB.
        return if (available >= needed) Decision.Evict(victims)
        else Decision.NotEnoughSpace(
            shortBytes = needed - available,
            fitsInLowStorage = !lowStorage && streaming && available >= windowNeeded,
        )
    }

    /**
     * The message returned when a download is refused for lack of space.
     */
    fun refusal(shortBytes: Long, where: File): String =
        L.playerNoSpace(StorageRelocationPlan.size(shortBytes), where.path)
}
