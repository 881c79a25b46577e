/*
 * Forwards the chat matching targetId from each Content state's browse data; other states, and
 * data lacking that chat, emit nothing.
 */
package com.telronix.desktop.ui

import com.telronix.ui.components.UiState

internal class TargetChatCollector(
    private val downstream: kotlinx.coroutines.flow.FlowCollector<com.telronix.data.ChatSummary>,
    private val targetId: Long,
) : kotlinx.coroutines.flow.FlowCollector<UiState<*>> {
    override suspend fun emit(value: UiState<*>) {
        val content = value as? UiState.Content<*> ?: return
        // Null content returns early; non-BrowseData content throws ClassCastException.
        val data = content.value as com.telronix.ui.browse.BrowseData? ?: return
        val match = data.chats.firstOrNull { it.id == targetId }
        if (match != null) downstream.emit(match)
    }
}
