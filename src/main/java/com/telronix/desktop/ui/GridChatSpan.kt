package com.telronix.desktop.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.telronix.data.ChatSummary

/**
 * Span factory of the chat grid.
 *
 * @property items the rows the grid shows.
 * @property span the user span for the chat being composed.
 * @constructor Builds the span factory.
 */
internal class GridChatSpan(
    private val items: List<ChatSummary>,
    private val span: LazyGridItemSpanScope.(Int, ChatSummary) -> GridItemSpan,
) : LazyGridSpanFactory {
    /**
     * Gives the span of the chat tile at [index].
     *
     * @param scope the grid's span scope.
     * @param index the chat position on screen.
     * @return the span the tile takes.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, index, items[index])
}
