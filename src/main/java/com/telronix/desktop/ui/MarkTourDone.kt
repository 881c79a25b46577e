/*
 * Marks the tour done in settings, discarding any exception that markTourDone throws.
 */
package com.telronix.desktop.ui

internal suspend fun markTourDoneSafely(state: ShellState) {
    runCatching { state.settings.markTourDone() }
}
