package com.telronix.desktop.ui

import com.telronix.data.ChatSummary

/**
 * Content-type factory of the chat list.
 *
 * @property items the rows the list shows.
 * @constructor Builds the content-type factory.
 */
internal class ListChatContentType(
    private val items: List<ChatSummary>,
) : IndexedContentTypeFactory {
    /**
     * Gives the content type of the chat tile at [index].
     *
     * @param index the chat position on screen.
     * @return null — every chat tile shares one type.
     */
    override fun invoke(index: Int): Any? {
        // The result is discarded; the read only makes an out-of-range index throw, like the key
        // factory does.
        items[index]
        // Null gives every chat tile one shared content type.
        return null
    }
}
