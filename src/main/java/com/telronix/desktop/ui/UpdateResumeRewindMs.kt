package com.telronix.desktop.ui

import com.telronix.data.SettingsStore

/**
 * Saves how far, in milliseconds, playback rewinds from the saved position when resuming.
 */
private suspend fun updateResumeRewindMs(settings: SettingsStore, rewindMs: Long) {
    // Milliseconds are passed through unchanged, with no range check here.
    settings.setResumeRewindMs(rewindMs)
}
