package com.telronix.desktop.ui

import com.telronix.data.HistoryEdits
import com.telronix.data.HistoryUndo
import com.telronix.data.SettingsStore
import com.telronix.data.WatchedStore

/** Clear all history and return what is needed to undo it. */
suspend fun clearHistory(st: SettingsStore, w: WatchedStore) : HistoryUndo = HistoryEdits.clear(st, w)
