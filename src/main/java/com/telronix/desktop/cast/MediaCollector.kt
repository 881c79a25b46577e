package com.telronix.desktop.cast

import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards each media status reported by the receiver to the engine.
 */
internal class MediaCollector(private val engine: CastPlaybackEngine) : FlowCollector<RemoteMediaStatus> {
    override suspend fun emit(value: RemoteMediaStatus) {
        // Statuses reach the engine in order, one at a time, as emitted.
        engine.onMedia(value)
    }
}
