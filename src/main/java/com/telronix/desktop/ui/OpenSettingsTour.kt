/*
 * Opens the settings tour by delegating to the settings store.
 */
package com.telronix.desktop.ui

import com.telronix.data.SettingsStore

private suspend fun openSettingsTour(settings: SettingsStore) {
    settings.openTour()
}
