package com.telronix.desktop.ui

/** Clears every Watch-Later record and returns the undo for it. */
internal suspend fun watchLaterClearAll(
    settings: com.telronix.data.SettingsStore,
    w: com.telronix.data.WatchedStore,
): com.telronix.data.HistoryUndo = com.telronix.data.HistoryEdits.clearLater(w)
