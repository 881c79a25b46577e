package com.telronix.desktop.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * Wraps the grid's span source, passing it the item at the requested index of the
 * day-grouped item list.
 */
internal class DaySectionSpan(
  private val span: (LazyGridItemSpanScope, Int, Any?) -> GridItemSpan,
  private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
  /**
   * index must be valid in items; an index outside it throws instead of yielding a span.
   */
  override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
    span(scope, index, items[index])
}
