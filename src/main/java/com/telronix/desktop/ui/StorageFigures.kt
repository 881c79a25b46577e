package com.telronix.desktop.ui

import com.telronix.data.StorageChart

/**
 * Sizes and counts shown on the storage screen, plus the drives listed there.
 */
data class StorageFigures(
    val downloadsBytes: Long,
    val downloadCount: Int,
    val cachedBytes: Long,
    val cachedCount: Int,
    val picturesBytes: Long,
    val drives: List<String>,
    /** Partially downloaded titles. */
    val unfinishedBytes: Long = 0L,
    val unfinishedCount: Int = 0,
    /** Total and free space of the disk; zero until known. */
    val diskTotalBytes: Long = 0L,
    val diskFreeBytes: Long = 0L,
) {
    /**
     * Counts only bytes the user could free and ignores disk totals; for example, all four at zero
     * gives true, and any single byte gives false.
     */
    val nothingToFree: Boolean
        get() = downloadsBytes + cachedBytes + picturesBytes + unfinishedBytes <= 0

    /** The figures as input for the storage chart. */
    fun chart() = StorageChart.Figures(
        downloadsBytes,
        unfinishedBytes,
        cachedBytes,
        0L,
        picturesBytes,
        diskTotalBytes,
        diskFreeBytes,
    )
}
