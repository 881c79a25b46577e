package com.telronix.desktop.ui

import com.telronix.data.SettingsStore
import com.telronix.data.Updates

/**
 * Opt in to test (pre-release) versions: persist the choice, then tell the
 * update feed about the switch together with the currently skipped version.
 */
suspend fun enableTestVersions(settings: SettingsStore) {
    settings.setUpdateTestVersions(true)
    // The choice is stored before the feed is told, and the skipped version read at that moment
    // goes with it.
    Updates.testVersionsSwitched(true, settings.updatePrefs.skippedVersion())
}
