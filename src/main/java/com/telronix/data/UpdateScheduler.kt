package com.telronix.data

import kotlinx.coroutines.delay

/**
 * When the app checks for updates, and when it may push an offer at the viewer. A check runs once
 * the window is up ([run]) and again whenever [DUE_MS] have passed since the last one; the time of
 * the last check and the skipped version are kept in [settings]. The popup comes at most once per
 * version and run, and not after "Later" until the next run.
 */
class UpdateScheduler(
    private val settings: SettingsStore,
    private val now: () -> Long = System::currentTimeMillis,
) {
    // Versions the popup already came up for in this run.
    private val shown = mutableSetOf<String>()
    @Volatile private var later = false

    /** Checks at once, then whenever a check falls due, for as long as the caller's scope lives. */
    suspend fun run() {
        check()
        while (true) {
            delay(POLL_MS)
            checkIfDue()
        }
    }

    /** The viewer's own check: a failure is shown. Returns the release offered, or null. */
    suspend fun checkNow(): Release? = check(shown = true)

    /** Checks when the last check is [DUE_MS] old, or the clock went back. */
    suspend fun checkIfDue() {
        val last = settings.updatePrefs.lastCheck()
        val at = now()
        if (at - last >= DUE_MS || at < last) check()
    }

    /** Whether the popup may come up for [version]: update notes are on, it isn't skipped, not shown yet, no "Later". */
    fun shouldPopUp(version: String): Boolean =
        settings.updateNotify.value && !later && version !in synchronized(shown) { shown.toSet() } &&
            settings.updatePrefs.skippedVersion() != version

    fun popupShown(version: String) {
        synchronized(shown) { shown += version }
    }

    /** "Later": no more popups in this run; the nav item stays. */
    fun remindLater() {
        later = true
    }

    /** "Skip this version": remembered, so neither the popup nor the nav item offers it again. */
    suspend fun skip(version: String) {
        settings.updatePrefs.setSkippedVersion(version)
        Updates.skipped(version)
    }

    private suspend fun check(shown: Boolean = false): Release? {
        val release = Updates.refresh(settings.updatePrefs.skippedVersion(), shown)
        settings.updatePrefs.setLastCheck(now())
        return release
    }

    companion object {
        /** A day between background checks. */
        const val DUE_MS = 24 * 3600_000L
        private const val POLL_MS = 3600_000L
    }
}
