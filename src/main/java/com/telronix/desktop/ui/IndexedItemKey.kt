package com.telronix.desktop.ui

/** Maps a row index to its item's key. */
private class IndexedItemKey<T>(
    private val key: (Int, T) -> Any,
    private val items: List<T>
) : (Int) -> Any {
    /**
     * Compose requires each key to be unique among the rows.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
