package com.telronix.desktop.ui

import com.telronix.data.ResumeSync
import com.telronix.data.SettingsStore

// "Sync playback" — toggle position sync; enabling it starts a sync right away.
internal suspend fun setResumeSync(s: SettingsStore, on: Boolean) {
    s.setResumeSync(on)
    // Only enabling triggers a sync; turning it off just stores the flag.
    if (on) ResumeSync.syncSoon(s, 0L)
}
