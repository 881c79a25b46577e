package com.telronix.desktop.ui

import com.telronix.data.DayGroup

/**
 * Entries sectioned by calendar day. A rendered grid is sections of
 * [header (optional), cards…], so [gridIndex] maps flat entry positions to
 * the grid cells they render at.
 */
class DaySections<T>(val sections: List<Pair<DayGroup?, List<T>>>) {
    /** gridIndex[flatPosition] = the grid cell it renders at (headers occupy cells). */
    val gridIndex: IntArray = IntArray(sections.sumOf { it.second.size }).also { out ->
        var cell = 0
        var flat = 0
        for ((day, items) in sections) {
            // A dated section spends one cell on its header. For example, [(day,[a,b]),
            // (null,[c])] gives gridIndex [1,2,3].
            if (day != null) cell++
            repeat(items.size) { out[flat++] = cell++ }
        }
    }
}
