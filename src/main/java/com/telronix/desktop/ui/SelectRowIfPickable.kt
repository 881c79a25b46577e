/*
 * Sets the shared selection to this row's index only when the row is pickable; otherwise the
 * selection is unchanged.
 */
package com.telronix.desktop.ui

import androidx.compose.runtime.MutableIntState

internal class SelectRowIfPickable(
    private val row: PaletteRow,
    private val index: Int,
    private val selected: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        if (row.pickable) selected.intValue = index
    }
}
