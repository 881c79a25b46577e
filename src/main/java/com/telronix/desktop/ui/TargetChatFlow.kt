package com.telronix.desktop.ui

import com.telronix.ui.components.UiState

/**
 * Emits the chat with [targetId] each time [source] shows a Content state whose data
 * contains it; states without that chat emit nothing.
 */
internal class TargetChatFlow(
    private val source: kotlinx.coroutines.flow.Flow<UiState<*>>,
    private val targetId: Long,
) : kotlinx.coroutines.flow.Flow<com.telronix.data.ChatSummary> {
    override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<com.telronix.data.ChatSummary>) {
        // Each collect call collects source anew through its own TargetChatCollector, so
        // collectors never share matching state.
        source.collect(TargetChatCollector(collector, targetId))
    }
}
