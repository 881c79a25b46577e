package com.telronix.desktop.player

import androidx.compose.runtime.DisposableEffectResult

/** Runs the effect's undo, then tells the route that no text field has focus. */
internal class OnDisposeResult(private val undo: () -> Unit) : DisposableEffectResult {
    override fun dispose() {
        // If undo throws, the text-input reset below never runs.
        undo()
        PlayerKeyRoute.textInput = TextInputOff
    }
}
