package com.telronix.desktop.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Pressed Down from the bar: if the drawer is open, do nothing, otherwise move focus to the page. */
internal class TvTopBarKeyHandler(private val state: ShellState) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Key-up, other keys and an open drawer return false, leaving the event unconsumed;
        // otherwise focusPage's result decides.
        if (event.type != KeyEventType.KeyDown || event.key != Key.DirectionDown || state.profileOpen) return false
        return state.focusPage()
    }
}
