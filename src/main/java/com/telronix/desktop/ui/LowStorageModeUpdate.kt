/*
 * Passes the on/off choice straight to the settings store's low-storage mode.
 */
package com.telronix.desktop.ui

import com.telronix.data.SettingsStore

internal suspend fun applyLowStorageMode(settings: SettingsStore, on: Boolean) {
    settings.setLowStorageMode(on)
}
