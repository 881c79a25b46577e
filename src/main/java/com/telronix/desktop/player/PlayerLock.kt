package com.telronix.desktop.player

import androidx.compose.ui.input.key.Key

// Screen-lock constants shared by the player.
object PlayerLock {
    /** How long Enter must be held to unlock. */
    const val HOLD_MS = 2000L

    /** How long the lock overlay stays visible. */
    const val SHOW_MS = 2500L

    /** Keys that unlock the screen — Enter (main and numpad). */
    fun isUnlockKey(key: Key): Boolean = key == Key.Enter || key == Key.NumPadEnter
}
