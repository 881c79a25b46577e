package com.telronix.desktop.ui

import com.telronix.data.AppTypeface
import com.telronix.data.SettingsStore

/** Set the app-wide typeface. Persists via [SettingsStore]. */
suspend fun setTypeface(settings: SettingsStore, typeface: AppTypeface) {
    // Suspends until the store call returns, so it must run in a coroutine.
    settings.setTypeface(typeface)
}
