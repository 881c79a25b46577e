package com.telronix.desktop.ui

import com.telronix.data.SettingsStore

// "Detail first" setting.
internal suspend fun setDetailFirst(s: SettingsStore, on: Boolean) = s.setDetailFirst(on)
