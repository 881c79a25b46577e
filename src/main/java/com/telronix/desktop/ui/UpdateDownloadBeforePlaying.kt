package com.telronix.desktop.ui

import com.telronix.data.SettingsStore

/**
 * Saves the "download the whole movie before playing" toggle.
 */
private suspend fun updateDownloadBeforePlaying(settings: SettingsStore, downloadBeforePlaying: Boolean) {
    // Suspending store call, so callers must invoke this from a coroutine.
    settings.setDownloadBeforePlaying(downloadBeforePlaying)
}
