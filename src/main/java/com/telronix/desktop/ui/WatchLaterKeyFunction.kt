package com.telronix.desktop.ui

/** Grid key lookup: applies [key] to the row at the given index. */
class WatchLaterKeyFunction(
    private val key: (Int, com.telronix.data.WatchLaterRecord) -> Any,
    private val items: List<com.telronix.data.WatchLaterRecord>,
) : (Int) -> Any {
    /**
     * Passes both the index and its row to key; an index outside items throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
