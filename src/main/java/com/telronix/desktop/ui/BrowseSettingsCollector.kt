/*
 * Saves each emitted filter, sort and history-tab triple into the shell's settings, storing each
 * value by its enum name.
 */
package com.telronix.desktop.ui

import com.telronix.ui.browse.ChatFilter
import com.telronix.ui.browse.ChatSort
import com.telronix.ui.browse.HistoryTab
import kotlinx.coroutines.CoroutineScope

internal class BrowseSettingsCollector(
    private val scope: CoroutineScope,
    private val state: ShellState,
) : kotlinx.coroutines.flow.FlowCollector<Triple<ChatFilter, ChatSort, HistoryTab>> {
    override suspend fun emit(value: Triple<ChatFilter, ChatSort, HistoryTab>) {
        val (f, s, h) = value
        // Failures are swallowed so collection continues; a throwing write skips the writes after
        // it.
        runCatching {
            state.settings.setChatFilter(f.name)
            state.settings.setChatSort(s.name)
            state.settings.setHistoryTab(h.name)
        }
    }
}
