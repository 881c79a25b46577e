package com.telronix.desktop.ui

import com.telronix.data.SettingsStore
import com.telronix.data.UiScale

/** Set the UI scale. Persists via [SettingsStore]. */
suspend fun setUiScale(settings: SettingsStore, scale: UiScale) {
    // Suspends until the store call returns, so it must run in a coroutine.
    settings.setUiScale(scale)
}
