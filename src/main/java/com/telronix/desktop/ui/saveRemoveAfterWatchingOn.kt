package com.telronix.desktop.ui

import com.telronix.data.SettingsStore

/** Turns on removing downloads after watching. */
internal suspend fun saveRemoveAfterWatchingOn(settings: SettingsStore) {
    // Always passes true; this job never turns the setting off.
    settings.setRemoveAfterWatching(true)
}
