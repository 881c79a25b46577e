package com.telronix.desktop.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * Resets the bar's "shown" and "focused" flags on disposal so that the next focus gives fresh visibility.
 */
internal class TvTopBarOnDispose(private val bar: TvBarFocus) : DisposableEffectResult {
    override fun dispose() {
        // Both reset, so a remounted bar starts hidden and unfocused.
        bar.shown = false
        bar.focused = false
    }
}
