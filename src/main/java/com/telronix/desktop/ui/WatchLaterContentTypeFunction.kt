package com.telronix.desktop.ui

/** Grid content type: none, every row shares the same type. */
class WatchLaterContentTypeFunction(
    private val items: List<com.telronix.data.WatchLaterRecord>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an out-of-range index, as the key and span lookups do.
        items[index]
        return null
    }
}
