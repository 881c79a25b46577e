package com.telronix.desktop.ui

import com.telronix.data.SettingsStore

/** Disables Kids Lock through the same persisted setting [enableKidsLock] writes. */
private suspend fun disableKidsLock(settings: SettingsStore) {
    // Passes the flag straight through; nothing here checks the current lock state first.
    settings.setKidsLock(false)
}
