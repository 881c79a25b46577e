package com.telronix.desktop.ui

import com.telronix.data.SettingsStore

/** Turn high contrast on or off. Persists via [SettingsStore]. */
suspend fun setHighContrast(settings: SettingsStore, on: Boolean) = settings.setHighContrast(on)
