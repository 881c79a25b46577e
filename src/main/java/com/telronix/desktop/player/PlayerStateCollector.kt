/*
 * Mirrors mediamp's player state into the engine's state, with playing following playWhenReady.
 */
package com.telronix.desktop.player

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import org.openani.mediamp.PlayerState

internal class PlayerStateCollector(val engine: MpvPlaybackEngine) : FlowCollector<PlayerState> {
    override suspend fun emit(value: PlayerState) {
        engine._state.update {
            // Buffering also reads as true while seekPending is set, even when mediamp reports
            // none.
            it.copy(
                playing = value.playWhenReady,
                buffering = value.isBuffering || it.seekPending,
            )
        }
    }
}
