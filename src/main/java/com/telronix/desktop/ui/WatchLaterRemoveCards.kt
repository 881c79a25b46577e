package com.telronix.desktop.ui

/** Removes the given Watch-Later cards by id and returns the undo for it. */
internal suspend fun watchLaterRemoveCards(
    settings: com.telronix.data.SettingsStore,
    w: com.telronix.data.WatchedStore,
    cards: List<com.telronix.data.WatchLaterRecord>,
): com.telronix.data.HistoryUndo =
    com.telronix.data.HistoryEdits.removeLater(w, cards.map { it.id }, cards.size)
