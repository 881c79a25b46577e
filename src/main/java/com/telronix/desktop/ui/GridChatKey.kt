package com.telronix.desktop.ui

import com.telronix.data.ChatSummary

/**
 * Key factory of the chat grid.
 *
 * @property items the rows the grid shows.
 * @property key the user key for the chat being composed.
 * @constructor Builds the key factory.
 */
internal class GridChatKey(
    private val items: List<ChatSummary>,
    private val key: (Int, ChatSummary) -> Any,
) : IndexedKeyedItemFactory {
    /**
     * Builds the id for the chat at [index].
     *
     * @param index the chat position on screen.
     * @return the stable item id.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
