package com.telronix.desktop.ui

import com.telronix.data.SettingsStore

// "Remember searches" setting.
internal suspend fun setRememberSearches(s: SettingsStore, on: Boolean) = s.setRememberSearches(on)
