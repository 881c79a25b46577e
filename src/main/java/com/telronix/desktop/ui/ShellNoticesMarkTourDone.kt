/*
 * Calls markTourDone on the shell settings; runCatching discards any thrown exception.
 */
package com.telronix.desktop.ui

private suspend fun markTourDoneQuietly(state: ShellState) {
    runCatching { state.settings.markTourDone() }
}
