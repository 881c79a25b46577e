/*
 * Passes the chosen accent to SettingsStore.setAccent, suspending until it returns.
 */
package com.telronix.desktop.ui

import com.telronix.data.Accent
import com.telronix.data.SettingsStore

private suspend fun setAccent(settings: SettingsStore, accent: Accent) {
    settings.setAccent(accent)
}
