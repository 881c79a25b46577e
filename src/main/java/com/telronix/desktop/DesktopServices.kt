package com.telronix.desktop

import com.telronix.data.SettingsStore
import com.telronix.data.UpdateScheduler
import com.telronix.data.WatchCacheRules
import com.telronix.data.WatchedStore
import com.telronix.desktop.player.ActiveStreams
import java.io.File

/**
 * The app's stores, made once by `main` before anything reads them ([start]) and shared by the
 * code that runs outside the shell: crash reports, log export, updates and the player.
 */
object DesktopServices {
    lateinit var settings: SettingsStore
        private set
    lateinit var watched: WatchedStore
        private set

    /** The desktop-only preferences, in `desktop.json` beside the shared settings. */
    lateinit var prefs: DesktopPrefs
        private set

    lateinit var updates: UpdateScheduler
        private set

    /** Installs a release in place; what it can do depends on how the app was installed. */
    var selfUpdate: SelfUpdate? = null
        private set

    /** Keeps streamed videos in TDLib's files folder up to the cache limit. */
    var watchCache: WatchCacheRules? = null
        private set

    /** Opens the stores in [dataDir]; update packages are fetched into [updatesDir]. */
    fun start(dataDir: File, updatesDir: File) {
        settings = SettingsStore(dataDir)
        watched = WatchedStore(dataDir)
        prefs = DesktopPrefs(File(dataDir, "desktop.json"))
        updates = UpdateScheduler(settings)
        selfUpdate = SelfUpdate(updatesDir)
        watchCache = WatchCacheRules(settings, { prefs.now.cacheLimitBytes }, ActiveStreams::isOpen)
    }
}
