package com.telronix.desktop.ui

import com.telronix.data.HistoryEdits
import com.telronix.data.HistoryUndo
import com.telronix.data.SettingsStore
import com.telronix.data.WatchedRecord
import com.telronix.data.WatchedStore

/**
 * Drops one or many watched cards in a single edit, returning the removed slices
 * so the edit can be undone.
 */
internal class RemoveWatchedCards(private val cards: List<WatchedRecord>) {
    /**
     * Every card in cards goes into one edit, so a single undo restores them together.
     */
    suspend operator fun invoke(st: SettingsStore, w: WatchedStore): HistoryUndo =
        HistoryEdits.removeWatchedCards(st, w, cards)
}
