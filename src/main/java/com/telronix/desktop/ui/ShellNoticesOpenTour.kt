/*
 * Calls openTour on the shell settings, with runCatching swallowing any exception.
 */
package com.telronix.desktop.ui

private suspend fun openTourQuietly(state: ShellState) {
    runCatching { state.settings.openTour() }
}
