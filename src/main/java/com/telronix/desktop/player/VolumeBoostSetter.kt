/*
 * Saves volume boost from text: exactly "on" enables it, anything else disables it.
 */
package com.telronix.desktop.player

import com.telronix.data.SettingsStore

internal suspend fun setVolumeBoost(store: SettingsStore, on: String) {
    store.setVolumeBoost(on == "on")
}
