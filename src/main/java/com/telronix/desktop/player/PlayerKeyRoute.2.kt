package com.telronix.desktop.player

import androidx.compose.runtime.State
import androidx.compose.ui.input.key.KeyEvent
import kotlin.reflect.KFunction

/**
 * Routes every key event to the current player key handler.
 */
internal class PlayerKeyRoute(private val playerKeyNow: State<KFunction<Boolean>>) :
    (KeyEvent) -> Boolean {
    /**
     * The handler is read per event, so replacing it takes effect immediately; the cast assumes
     * one KeyEvent argument.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(event: KeyEvent): Boolean =
        (readPlayerKey(playerKeyNow) as (KeyEvent) -> Boolean)(event)
}
