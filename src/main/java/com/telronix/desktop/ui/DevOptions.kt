/*
 * Counts taps and, on exactly the seventh, turns developer options on in settings from a
 * background coroutine, ignoring any failure.
 */
package com.telronix.desktop.ui

import com.telronix.desktop.DesktopServices
import com.telronix.platform.Background

import kotlinx.coroutines.launch

/** Developer-options state plus the hidden seven-tap unlock. */
object DevOptions {
    const val TAPS = 7

    /** Set by `-Dtelronix.dev=true`. */
    val forced: Boolean = System.getProperty("telronix.dev") == "true"

    private var taps = 0

    fun tap() {
        // The count is never reset, so only the seventh tap enables; later taps do nothing.
        taps++
        if (taps == TAPS) {
            Background.scope.launch {
                runCatching { DesktopServices.settings.setDeveloperOptions(true) }
            }
        }
    }
}
