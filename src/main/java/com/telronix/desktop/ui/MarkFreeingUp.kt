package com.telronix.desktop.ui

import androidx.compose.runtime.MutableState

// Puts the page into its freeing-up state.
private class MarkFreeingUp(
    private val freeingUp: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Only ever sets the flag; this class never clears it.
        freeingUp.value = true
    }
}
