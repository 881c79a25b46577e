package com.telronix.desktop.ui

import com.telronix.data.SettingsStore

/** Saves the notify-only update toggle. */
internal suspend fun saveUpdateNotify(settings: SettingsStore, on: Boolean) {
    // Only the toggle is stored; no update check runs from here.
    settings.setUpdateNotify(on)
}
