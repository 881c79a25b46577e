package com.telronix.desktop.ui

import com.telronix.data.SettingsStore

// "Open last chat" setting.
internal suspend fun setOpenLastChat(s: SettingsStore, on: Boolean) = s.setOpenLastChat(on)
