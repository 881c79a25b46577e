package com.telronix.desktop.ui

import com.telronix.data.HistoryEdits
import com.telronix.data.HistoryUndo

/**
 * Roll a history edit back against the shell's settings and watched stores; a failure is
 * swallowed.
 */
suspend fun undoHistory(state: ShellState, undo: HistoryUndo) {
    // Any exception from the undo is dropped, and the caller gets no result.
    runCatching { HistoryEdits.undo(state.settings, state.watched, undo) }
}
