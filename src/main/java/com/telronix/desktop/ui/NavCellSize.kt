package com.telronix.desktop.ui

import androidx.compose.ui.unit.Dp

/** Dimensione della cella della griglia. */
internal data class NavCellSize(val width: Dp, val height: Dp) {
    /**
     * Compact only for exactly square cells, using exact Dp equality.
     */
    val compact: Boolean get() = width == height   // altezza == larghezza
}
