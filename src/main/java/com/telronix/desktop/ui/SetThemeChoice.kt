/*
 * Passes the selected ThemeChoice to SettingsStore.setThemeChoice, suspending until it returns.
 */
package com.telronix.desktop.ui

import com.telronix.data.SettingsStore
import com.telronix.data.ThemeChoice

private suspend fun setThemeChoice(settings: SettingsStore, choice: ThemeChoice) {
    settings.setThemeChoice(choice)
}
