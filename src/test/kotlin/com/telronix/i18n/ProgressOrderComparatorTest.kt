/*
 * Checks that ProgressOrderComparator orders download rows by their queue order and keeps the
 * input order among equal values.
 */
package com.telronix.i18n

import com.telronix.data.DownloadRequest
import com.telronix.data.MediaItem
import com.telronix.data.OfflineDownloads
import com.telronix.desktop.ProgressOrderComparator
import kotlin.test.Test
import kotlin.test.assertEquals

class ProgressOrderComparatorTest {
    private fun progress(fileId: Int, order: Long) =
        OfflineDownloads.Progress(DownloadRequest(MediaItem(1L, fileId.toLong(), fileId, "v$fileId"), "chat"), order)

    @Test
    fun sortsByQueueOrderKeepingTiesInInputOrder() {
        val rows = listOf(progress(1, 3), progress(2, 1), progress(3, 3), progress(4, 2))
        // Orders 3, 1, 3, 2 give files 2, then 4, then 1 before 3.
        assertEquals(listOf(2, 4, 1, 3), rows.sortedWith(ProgressOrderComparator()).map { it.request.fileId })
    }
}
