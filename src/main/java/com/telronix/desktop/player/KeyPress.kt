package com.telronix.desktop.player

import androidx.compose.ui.input.key.Key

/**
 * One key-down as the platform layer describes it: the key and its modifier state.
 */
data class KeyPress(
    val key: Key,
    val shift: Boolean = false,
    val ctrl: Boolean = false,
    val alt: Boolean = false,
    val meta: Boolean = false,
)
