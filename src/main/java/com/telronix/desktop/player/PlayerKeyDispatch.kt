package com.telronix.desktop.player

import androidx.compose.runtime.State
import androidx.compose.ui.input.key.KeyEvent
import kotlin.reflect.KFunction

/**
 * Forwards every key event to the current player key handler.
 */
internal class PlayerKeyDispatch(private val playerKeyNow: State<KFunction<Boolean>>) :
    (KeyEvent) -> Boolean {
    /**
     * Reads the State on each key, so handler swaps apply at once; the cast expects a KeyEvent
     * parameter.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(event: KeyEvent): Boolean =
        (readPlayerKey(playerKeyNow) as (KeyEvent) -> Boolean)(event)
}
