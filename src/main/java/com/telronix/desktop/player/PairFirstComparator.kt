/*
 * Orders pairs by their Long first value alone, so equal firsts compare equal.
 */
package com.telronix.desktop.player

import kotlin.comparisons.compareValues

internal class PairFirstComparator<T> : Comparator<Pair<Long, T>> {
    override fun compare(a: Pair<Long, T>, b: Pair<Long, T>): Int = compareValues(a.first, b.first)
}
