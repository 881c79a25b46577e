/*
 * Wraps togglePlay as a no-argument function value that holds the engine and phase, so callers
 * pass nothing.
 */
package com.telronix.desktop.player

import androidx.compose.runtime.MutableState

import com.telronix.desktop.cast.SwitchingEngine

/** Toggles play/pause on the engine. */
internal data class PlayerTogglePlay(
    val engine: SwitchingEngine,
    val phase: MutableState<Phase>,
) : () -> Unit {
    override fun invoke() = togglePlay(engine, phase)
}
