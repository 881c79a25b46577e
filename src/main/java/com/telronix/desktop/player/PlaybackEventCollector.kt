/*
 * Routes mediamp playback events into the engine's state: a finished seek goes to landSeek, the
 * end of the media stops playback and marks it ended, and an error becomes a readable message.
 */
package com.telronix.desktop.player

import com.telronix.platform.Logger
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import org.openani.mediamp.PlaybackEvent

internal class PlaybackEventCollector(val engine: MpvPlaybackEngine) : FlowCollector<PlaybackEvent> {
    override suspend fun emit(event: PlaybackEvent) {
        when (event) {
            is PlaybackEvent.SeekCompleted -> engine.landSeek(event.positionMillis)
            is PlaybackEvent.MediaEnded ->
                engine._state.update { it.copy(playing = false, ended = true) }

            is PlaybackEvent.ErrorOccurred -> {
                // Known mpv failures get a readable sentence (see MpvErrors).
                Logger.w("MpvPlaybackEngine", "Playback failed: ${event.error.code} ${event.error.message}")
                // The error code doubles as the kind, so a failure with no mpv code and a blank
                // message still shows that code in the fallback line.
                engine._state.update {
                    it.copy(
                        error = MpvErrors.describe(
                            event.error.message,
                            event.error.code.toString(),
                        ),
                    )
                }
            }

            else -> Unit
        }
    }
}
