package com.telronix.desktop.ui

import com.telronix.data.SettingsStore

/** Enables Kids Lock via the persisted [SettingsStore] flag. */
private suspend fun enableKidsLock(settings: SettingsStore) {
    // Sets the flag without checking its current value, so repeating the call is harmless.
    settings.setKidsLock(true)
}
