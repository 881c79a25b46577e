package com.telronix.desktop.ui

import androidx.compose.runtime.DisposableEffectResult

// Clears the search opener when the effect leaves the composition.
class SearchOpenerDisposer(private val state: ShellState) : DisposableEffectResult {
    override fun dispose() {
        // Left set, the opener would outlive the composition that installed it.
        state.searchOpener = null
    }
}
