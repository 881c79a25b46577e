package com.telronix.desktop.cast

import kotlinx.coroutines.flow.FlowCollector

/**
 * Republishes the playback state whenever the receiver reports a volume change.
 */
internal class VolumeCollector(private val engine: CastPlaybackEngine) : FlowCollector<RemoteVolume> {
    /**
     * The emitted value is unused; each emission just triggers a republish.
     */
    override suspend fun emit(value: RemoteVolume) {
        engine.publishState()
    }
}
