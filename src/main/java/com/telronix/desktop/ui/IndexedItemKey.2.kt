/*
 * Maps a list index to a key computed from the index and its item.
 */
package com.telronix.desktop.ui

private class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
