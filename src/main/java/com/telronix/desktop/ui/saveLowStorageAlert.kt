package com.telronix.desktop.ui

import com.telronix.data.Notice
import com.telronix.data.SettingsStore

/** Turns the low-storage notice on or off. */
internal suspend fun saveLowStorageAlert(settings: SettingsStore, on: Boolean) {
    // Only the LowStorage notice changes; on is stored as given.
    settings.setNoticeOn(Notice.LowStorage, on)
}
