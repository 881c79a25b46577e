package com.telronix.desktop.ui

import com.telronix.data.SettingsStore
import com.telronix.desktop.DesktopCrashReports
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Persist the opt-in and start/stop the crash-report watcher immediately,
 * off the main thread.
 */
suspend fun applyCrashReports(settings: SettingsStore, on: Boolean) {
    // A failed save is swallowed, and the watcher still starts or stops, so the live state can
    // differ from the stored setting.
    runCatching { settings.setCrashReports(on) }
    withContext(Dispatchers.IO) {
        if (on) DesktopCrashReports.start(true) else DesktopCrashReports.stop()
    }
}
