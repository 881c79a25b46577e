/*
 * Groups the desktop preferences with three nullable services (updates, watch-cache rules,
 * self-update), so an instance can be built with any of them absent; live() fills every field from
 * DesktopServices.
 */
package com.telronix.desktop.ui

import com.telronix.data.UpdateScheduler
import com.telronix.data.WatchCacheRules
import com.telronix.desktop.DesktopPrefs
import com.telronix.desktop.DesktopServices
import com.telronix.desktop.SelfUpdate

/**
 * Desktop-only services bundled into one instance.
 */
class DesktopExtras(
    val prefs: DesktopPrefs,
    val updates: UpdateScheduler?,
    val watchCache: WatchCacheRules?,
    val selfUpdate: SelfUpdate? = null,
) {
    /**
     * Each live() call builds a new holder around whatever DesktopServices returns at that moment.
     */
    companion object {
        /** The shipped-wiring extras, read from the DesktopServices singletons. */
        fun live() = DesktopExtras(
            prefs = DesktopServices.prefs,
            updates = DesktopServices.updates,
            watchCache = DesktopServices.watchCache,
            selfUpdate = DesktopServices.selfUpdate,
        )
    }
}
