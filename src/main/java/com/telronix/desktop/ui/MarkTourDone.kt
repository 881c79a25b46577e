package com.telronix.desktop.ui

/**
 * Any failure from markTourDone is caught and dropped, never rethrown.
 */
private suspend fun markTourDoneSafely(state: ShellState) {
    runCatching { state.settings.markTourDone() }
}
