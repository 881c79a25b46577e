package com.telronix.desktop

import com.telronix.data.SettingsStore
import com.telronix.data.UpdateFeed
import com.telronix.data.Updates
import com.telronix.desktop.os.OsInfo

/**
 * Configures [Updates] for the desktop build and runs the one-time pref
 * migration. Each desktop build is pinned to its package [os] so only a
 * release carrying a package for it is offered.
 */
object DesktopUpdates {

    fun configure(os: String = OsInfo.osTag) {
        // The version string appears twice; keep currentVersion and userAgent in step.
        Updates.configure(
            currentVersion = "1.28.4",
            userAgent = "TelroNix-desktop/1.28.4",
            testVersions = { DesktopServices.settings.updatePrefs.testVersions() },
            // Track only this build's own package.
            packageMatches = { release -> UpdateFeed.hasDesktopPackage(release, os) },
        )
    }

    /** One-shot: copy the legacy update prefs into [SettingsStore]. */
    suspend fun migrate(prefs: DesktopPrefs, settings: SettingsStore) {
        prefs.migrateUpdatePrefs { legacy ->
            legacy.notify?.let { settings.setUpdateNotify(it) }
            // A zero or negative lastCheck counts as never checked and is not copied.
            if (legacy.lastCheck > 0L) settings.updatePrefs.setLastCheck(legacy.lastCheck)
            // A blank dismissed version counts as nothing skipped.
            if (legacy.dismissed.isNotBlank()) settings.updatePrefs.setSkippedVersion(legacy.dismissed)
        }
    }
}
