package com.telronix.player

/**
 * Where each piece of a movie split into several files sits in the joined byte space: piece `i`
 * starts at the sum of the sizes before it.
 */
class PieceMap(val sizes: List<Long>) {
    /** A joined position as a piece and an offset inside it. */
    data class Location(val index: Int, val offset: Long)

    private val starts = LongArray(sizes.size).also { starts ->
        var at = 0L
        sizes.forEachIndexed { i, size -> starts[i] = at; at += size.coerceAtLeast(0) }
    }

    val count: Int get() = sizes.size

    val total: Long = sizes.sumOf { it.coerceAtLeast(0) }

    /** Null outside `0 until total`. With sizes 100 and 50, position 120 is piece 1 at offset 20. */
    fun locate(position: Long): Location? {
        if (position < 0 || position >= total) return null
        // The last piece starting at or before the position; an empty piece shares its start with
        // the next one, and the later piece is the one that holds the byte.
        var low = 0
        var high = count - 1
        while (low < high) {
            val mid = (low + high + 1) / 2
            if (starts[mid] <= position) low = mid else high = mid - 1
        }
        return Location(low, position - starts[low])
    }
}
