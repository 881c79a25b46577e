package com.telronix.desktop.player

import androidx.compose.runtime.MutableState

import com.telronix.desktop.cast.SwitchingEngine

import kotlinx.coroutines.flow.FlowCollector

/**
 * Turns a playback error into the failed phase, but only while playing
 * locally (not casting).
 */
internal class PlaybackFailureCollector(
    private val engine: SwitchingEngine,
    private val phase: MutableState<Phase>,
) : FlowCollector<String?> {
    override suspend fun emit(error: String?) {
        // Null means no error. Errors outside Playing or while casting are dropped, so an earlier
        // Failed phase is never overwritten.
        if (error != null && phase.value is Phase.Playing && engine.cast == null) {
            phase.value = Phase.Failed(error)
        }
    }
}
