/*
 * Handles keys in the profile popover: Down and Up move focus forward or back, and Escape closes
 * the popover by clearing profileOpen on the shell state.
 */
package com.telronix.desktop.ui

import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

private class ProfilePopoverKeyHandler(
    private val focusManager: FocusManager,
    private val shellState: ShellState,
) : (KeyEvent) -> Boolean {
    override fun invoke(keyEvent: KeyEvent): Boolean {
        // Only key-down events are handled, so the key-up of the same press does not act twice.
        if (keyEvent.type != KeyEventType.KeyDown) return false
        return when (keyEvent.key) {
            // Returns whether focus moved, so the key is consumed only when it did.
            Key.DirectionDown -> focusManager.moveFocus(FocusDirection.Next)
            Key.DirectionUp -> focusManager.moveFocus(FocusDirection.Previous)
            Key.Escape -> {
                shellState.profileOpen = false
                true
            }
            else -> false
        }
    }
}
