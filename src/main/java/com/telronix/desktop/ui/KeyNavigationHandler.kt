package com.telronix.desktop.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Up/Down moves between the focusable posters; anything else falls through. [goTo] moves to another
 * poster and reports whether it did.
 */
private class KeyNavigationHandler(private val goTo: (Int) -> Boolean, private val at: Int) :
    (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down moves focus; otherwise the release of the same press would move a second
        // time.
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            // The neighbour index can run past either end; goTo decides and returns false there,
            // so the key falls through.
            Key.DirectionDown -> goTo(at + 1)
            Key.DirectionUp -> goTo(at - 1)
            else -> false
        }
    }
}
