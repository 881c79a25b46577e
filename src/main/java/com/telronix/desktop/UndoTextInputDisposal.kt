/*
 * On disposal, runs the given undo action and resets the player's text-input check to always
 * false.
 */
package com.telronix.desktop

import androidx.compose.runtime.DisposableEffectResult
import com.telronix.desktop.player.PlayerKeyRoute

private class UndoTextInputDisposal(private val undo: () -> Unit) : DisposableEffectResult {
    override fun dispose() {
        undo()
        PlayerKeyRoute.textInput = FalseSupplier
    }
}
