package com.telronix.desktop.ui

private class IndexedItemContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    // Items share no content type; the lookup only checks the index.
    override fun invoke(index: Int): Any? {
        // This read makes an out-of-range index throw instead of returning null.
        items[index]
        return null
    }
}
