/*
 * Forwards the compact navigation on/off flag to SettingsStore.setCompactNav, suspending until
 * done.
 */
package com.telronix.desktop.ui

import com.telronix.data.SettingsStore

internal suspend fun setCompactNav(settings: SettingsStore, on: Boolean) {
    settings.setCompactNav(on)
}
