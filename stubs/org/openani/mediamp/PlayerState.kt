// Stand-in for mediamp's org.openani.mediamp player state and events (the library is not served).
package org.openani.mediamp

/** The renderer's state: whether it wants to play and whether it waits for data. */
data class PlayerState(
    val playWhenReady: Boolean = false,
    val isBuffering: Boolean = false,
)

/** A failure of the renderer; [code] is mpv's MPV_ERROR_* value. */
class PlaybackException(val code: Int, message: String) : Exception(message)

/** Edges of playback, delivered once each. */
sealed class PlaybackEvent {
    data class SeekCompleted(val positionMillis: Long) : PlaybackEvent()

    data object MediaEnded : PlaybackEvent()

    data class ErrorOccurred(val error: PlaybackException) : PlaybackEvent()
}
