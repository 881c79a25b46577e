package com.telronix.desktop.ui

import androidx.compose.foundation.lazy.grid.LazyGridState

/**
 * [LazyGridState] surface for one continuous grid holding several sections, where `gridIndex`
 * maps a section-stream index to the grid's item index.
 */
internal class SectionedGridSurface(
    private val grid: LazyGridState,
    private val gridIndex: () -> IntArray,
) : NavSurface {
    // Only the visible items that gridIndex maps to.
    private fun cells() = gridIndex().toHashSet()
        .let { set -> grid.layoutInfo.visibleItemsInfo.filter { it.index in set } }

    /**
     * One more than the highest visible column, e.g. columns 0–3 give 4. With nothing visible this
     * is 1.
     */
    override fun columns(): Int = (cells().maxOfOrNull { it.column } ?: 0) + 1
    override fun visibleRows(): Int = cells().map { it.row }.distinct().size
    override fun isVisible(index: Int): Boolean {
        val item = gridIndex().getOrNull(index) ?: return false
        val info = grid.layoutInfo
        val m = info.visibleItemsInfo.firstOrNull { it.index == item } ?: return false
        // True only when the item lies wholly inside the viewport. A partly clipped item counts as
        // not visible.
        return m.offset.y >= info.viewportStartOffset && m.offset.y + m.size.height <= info.viewportEndOffset
    }

    override suspend fun scrollTo(index: Int) {
        // An index outside `gridIndex` is ignored rather than scrolled to.
        val item = gridIndex().getOrNull(index) ?: return
        grid.animateScrollToItem(item)
    }
}
