package com.telronix.desktop.ui

import com.telronix.data.SettingsStore

/** Persists a user-chosen custom accent colour given as [argb]. */
private suspend fun setCustomAccent(settings: SettingsStore, argb: Int) {
    // Passes the value through unchanged; no range or alpha check happens here.
    settings.setCustomAccent(argb)
}
