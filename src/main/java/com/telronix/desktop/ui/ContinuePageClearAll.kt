/*
 * Clears history across both stores and returns the HistoryUndo that HistoryEdits.clear produces.
 */
package com.telronix.desktop.ui

import com.telronix.data.HistoryEdits
import com.telronix.data.HistoryUndo
import com.telronix.data.SettingsStore
import com.telronix.data.WatchedStore

suspend fun continuePageClearAll(st: SettingsStore, w: WatchedStore): HistoryUndo =
        HistoryEdits.clear(st, w)
