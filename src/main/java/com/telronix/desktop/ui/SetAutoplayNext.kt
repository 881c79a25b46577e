package com.telronix.desktop.ui

import com.telronix.data.SettingsStore

// The "Auto-play next file" toggle.
internal suspend fun setAutoplayNext(s: SettingsStore, on: Boolean) = s.setAutoplayNext(on)
