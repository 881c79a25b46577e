/*
 * Adapts a span function that also needs the record to the grid's two-argument span lookup,
 * fetching the row from the list captured at construction.
 */
package com.telronix.desktop.ui

/** Grid span lookup: applies [span] to the row at the given index. */
class WatchLaterSpanFunction(
    private val span: (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Int, com.telronix.data.WatchLaterRecord) -> androidx.compose.foundation.lazy.grid.GridItemSpan,
    private val items: List<com.telronix.data.WatchLaterRecord>,
) : (androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Int) -> androidx.compose.foundation.lazy.grid.GridItemSpan {
    /**
     * An index outside items throws from the list lookup.
     */
    override fun invoke(scope: androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, index: Int): androidx.compose.foundation.lazy.grid.GridItemSpan =
        span(scope, index, items[index])
}
