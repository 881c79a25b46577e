package com.telronix.desktop.player

import java.util.concurrent.ConcurrentHashMap

/**
 * Process-local registry of fileIds with an open stream.
 *
 * Reference-counted: a fileId stays open until every [opened] call has been matched by a
 * [closed] call.
 */
object ActiveStreams {

    private val open = ConcurrentHashMap<Int, Int>()

    fun opened(fileId: Int) {
        open.merge(fileId, 1) { a, b -> a + b }
    }

    fun closed(fileId: Int) {
        // Returning null removes the entry, so isOpen turns false when the count reaches zero;
        // closing an unknown id changes nothing.
        open.computeIfPresent(fileId) { _, n -> (n - 1).takeIf { it > 0 } }
    }

    fun isOpen(fileId: Int): Boolean = open.containsKey(fileId)

    fun openIds(): Set<Int> = open.keys.toSet()
}
