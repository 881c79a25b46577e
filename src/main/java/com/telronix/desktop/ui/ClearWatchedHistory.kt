package com.telronix.desktop.ui

import com.telronix.data.HistoryEdits
import com.telronix.data.HistoryUndo
import com.telronix.data.SettingsStore
import com.telronix.data.WatchedStore

/**
 * Clears the watched history, returning the cleared slices so the edit can be
 * undone.
 */
internal class ClearWatchedHistory {
    /**
     * Delegates to HistoryEdits.clear; keep the returned undo to restore the cleared slices.
     */
    suspend operator fun invoke(st: SettingsStore, w: WatchedStore): HistoryUndo =
        HistoryEdits.clear(st, w)
}
