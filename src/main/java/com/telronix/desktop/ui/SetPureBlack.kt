/*
 * Forwards the pure-black on/off flag to SettingsStore.setPureBlack, suspending until done.
 */
package com.telronix.desktop.ui

import com.telronix.data.SettingsStore

private suspend fun setPureBlack(settings: SettingsStore, on: Boolean) {
    settings.setPureBlack(on)
}
