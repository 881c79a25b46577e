/*
 * Saves each emitted ChatSort's name through settings.setHistorySort; runCatching swallows any
 * failure, so collection continues.
 */
package com.telronix.desktop.ui

import com.telronix.ui.browse.ChatSort
import kotlinx.coroutines.flow.FlowCollector

internal class HistorySortSaver(private val state: ShellState) : FlowCollector<ChatSort> {
    override suspend fun emit(value: ChatSort) {
        runCatching { state.settings.setHistorySort(value.name) }
    }
}
