/*
 * Removes the given continue cards through HistoryEdits and returns the resulting HistoryUndo.
 */
package com.telronix.desktop.ui

import com.telronix.data.HistoryEdits
import com.telronix.data.HistoryUndo
import com.telronix.data.ResumeRecord
import com.telronix.data.SettingsStore
import com.telronix.data.WatchedStore

/**
 * The whole list goes in one call, so callers get back one HistoryUndo.
 */
suspend fun continuePageRemoveCards(
  st: SettingsStore,
  w: WatchedStore,
  cards: List<ResumeRecord>,
): HistoryUndo =
        HistoryEdits.removeContinueCards(st, w, cards)
