package com.telronix.desktop.ui

import com.telronix.data.SettingsStore
import com.telronix.data.Updates

/** Turns the test-versions preference off, then tells Updates about the switch along with
 *  the currently skipped version. */
internal suspend fun resetTestVersions(settings: SettingsStore) {
    // Stored before Updates is told, so the saved preference already matches the switch.
    settings.setUpdateTestVersions(false)
    val skipped = settings.updatePrefs.skippedVersion()
    Updates.testVersionsSwitched(false, skipped)
}
