package com.telronix.desktop.ui

import androidx.compose.runtime.DisposableEffectResult

// Rimuove l'azione di refresh solo se è ancora quella registrata
private class RefreshActionDisposer(
    private val state: ShellState,
    private val action: () -> Unit,
) : DisposableEffectResult {
    override fun dispose() {
        // The identity check stops this disposer clearing a newer registered action.
        if (state.refreshAction === action) state.refreshAction = null
    }
}
