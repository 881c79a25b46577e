/*
 * Sorts offline download progress entries in ascending order of their order value.
 */
package com.telronix.desktop

import com.telronix.data.OfflineDownloads

class ProgressOrderComparator : Comparator<OfflineDownloads.Progress> {
    override fun compare(a: OfflineDownloads.Progress, b: OfflineDownloads.Progress): Int {
        // Equal order values compare as zero, so they count as ties.
        return compareValues(a.order, b.order)
    }
}
