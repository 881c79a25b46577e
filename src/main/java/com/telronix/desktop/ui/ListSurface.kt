package com.telronix.desktop.ui

import androidx.compose.foundation.lazy.LazyListState

class ListSurface(private val list: LazyListState) : NavSurface {
    /**
     * With one column, a list index is also its row.
     */
    override fun columns(): Int = 1

    /** Number of items currently laid out. */
    override fun visibleRows(): Int = list.layoutInfo.visibleItemsInfo.size

    override suspend fun scrollTo(index: Int) { list.animateScrollToItem(index) }

    /** Laid out AND fully inside the viewport. `visibleItemsInfo` also includes items that only
     *  partly overlap it. */
    override fun isVisible(index: Int): Boolean {
        val info = list.layoutInfo
        val item = info.visibleItemsInfo.firstOrNull { it.index == index } ?: return false
        // Example: with a viewport of 0..800, an item at offset 700 and size 150 is laid out but
        // not visible, since 850 > 800.
        return item.offset >= info.viewportStartOffset &&
            item.offset + item.size <= info.viewportEndOffset
    }
}
