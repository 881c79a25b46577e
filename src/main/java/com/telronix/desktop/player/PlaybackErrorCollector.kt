package com.telronix.desktop.player

import kotlinx.coroutines.flow.FlowCollector

/**
 * Passes each [PlaybackStatus]'s error on to the downstream collector.
 */
internal class PlaybackErrorCollector(
    private val downstream: FlowCollector<String?>,
) : FlowCollector<PlaybackStatus> {
    override suspend fun emit(value: PlaybackStatus) {
        // Null errors are forwarded too; filtering them is left to the downstream collector.
        downstream.emit(value.error)
    }
}
