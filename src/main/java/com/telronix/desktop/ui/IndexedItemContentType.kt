package com.telronix.desktop.ui

/** No row declares a content type. */
private class IndexedItemContentType(private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Indexing throws for an index outside items, as in IndexedItemKey.
        items[index]
        return null
    }
}
