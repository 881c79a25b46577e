/*
 * Packages subtitle loading as a callback that takes only the subtitle and keeps the engine, phase
 * and flash states.
 */
package com.telronix.desktop.player

import androidx.compose.runtime.MutableState

import com.telronix.desktop.cast.SwitchingEngine

/**
 * Loads the given subtitle through [loadSubtitle].
 */
internal class LoadSubtitleAction(
    private val engine: SwitchingEngine,
    private val phase: MutableState<Phase>,
    private val flash: MutableState<Flash?>,
) : (String) -> Unit {
    /**
     * Delegates straight to loadSubtitle and keeps nothing between calls.
     */
    override fun invoke(subtitle: String) = loadSubtitle(engine, phase, flash, subtitle)
}
