package com.telronix.desktop.ui

import com.telronix.data.Notice
import com.telronix.data.SettingsStore

// One notices row's switch.
internal suspend fun setNoticeOn(s: SettingsStore, notice: Notice, on: Boolean) =
    s.setNoticeOn(notice, on)
