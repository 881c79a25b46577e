package com.telronix.desktop.ui

import androidx.compose.runtime.MutableState

/** Clear the saved grid return position. */
suspend fun clearReturn(gridReturn: MutableState<Pair<Int, Int>?>) {
    // Null marks that no return position is saved.
    writeGridReturn(gridReturn, null)
}
