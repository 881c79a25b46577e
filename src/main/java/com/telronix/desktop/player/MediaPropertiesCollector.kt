/*
 * Folds mediamp's media properties into the engine's shared state, filling in the duration and the
 * video size as they become known.
 */
package com.telronix.desktop.player

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import org.openani.mediamp.metadata.MediaProperties

/** Skips a null emission; any property mediamp leaves null keeps its last value. */
internal class MediaPropertiesCollector(val engine: MpvPlaybackEngine) : FlowCollector<MediaProperties?> {
    override suspend fun emit(value: MediaProperties?) {
        if (value == null) return
        // update retries this lambda on contention, so each field falls back to the current value,
        // never one read outside.
        engine._state.update {
            it.copy(
                durationMs = value.durationMillis ?: it.durationMs,
                videoWidth = value.videoWidth ?: it.videoWidth,
                videoHeight = value.videoHeight ?: it.videoHeight,
            )
        }
    }
}
