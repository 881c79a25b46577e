/*
 * Forwards the Boolean unchanged to SettingsStore.setEvenVolume, suspending until the store call
 * returns.
 */
package com.telronix.desktop.ui

import com.telronix.data.SettingsStore

/**
 * Saves the even-volume toggle.
 */
private suspend fun updateEvenVolume(settings: SettingsStore, evenVolume: Boolean) {
    settings.setEvenVolume(evenVolume)
}
