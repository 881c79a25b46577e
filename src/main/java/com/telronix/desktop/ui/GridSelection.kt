package com.telronix.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Toggle, range-extend and select-all selection for a grid of stable ids. [idAt] maps a cell
 * index to its id, or null when the cell has none. The range anchor is kept in memory only.
 */
class GridSelection(val history: Boolean = false, private val idAt: (Int) -> String?) {
    var ids: Set<String> by mutableStateOf(emptySet())
        private set
    private var anchor: Int? = null
    private var started by mutableStateOf(false)

    /** Selection mode is on once anything is selected or [start] has been called. */
    val active: Boolean get() = ids.isNotEmpty() || started

    // turns selection mode on before anything is selected
    fun start() { started = true }

    fun isSelected(id: String): Boolean = id in ids

    fun toggle(index: Int) {
        // A cell without an id changes nothing, and the anchor stays where it was.
        val id = idAt(index) ?: return
        ids = if (id in ids) ids - id else ids + id
        // The anchor moves even when the toggle deselects.
        anchor = index
    }

    fun extend(index: Int) {
        // Without an anchor, the first extend acts as a toggle, which sets one.
        val a = anchor ?: run { toggle(index); return }
        val range = if (a <= index) a..index else index..a
        // Extending only adds; earlier selections outside the range stay. Cells without ids are
        // skipped.
        ids = ids + range.mapNotNull(idAt)
        anchor = index
    }

    fun selectAll(all: List<String>) {
        // This leaves the anchor and the started flag unchanged.
        ids = all.toSet()
    }

    fun clear() {
        ids = emptySet()
        anchor = null
        started = false
    }

    /** Drops selected ids that are not in [present]; leaves the state untouched when nothing would change. */
    fun keepOnly(present: Set<String>) {
        if (ids.any { it !in present }) ids = ids.filterTo(HashSet()) { it in present }
    }
}
