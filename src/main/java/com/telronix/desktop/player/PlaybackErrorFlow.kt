package com.telronix.desktop.player

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps a flow of [PlaybackStatus] onto its errors.
 */
internal class PlaybackErrorFlow(
    private val source: Flow<PlaybackStatus>,
) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Every collect subscribes to source again, so no state is shared between collectors.
        source.collect(PlaybackErrorCollector(collector))
    }
}
