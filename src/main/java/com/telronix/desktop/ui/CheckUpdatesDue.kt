package com.telronix.desktop.ui

/** Asks the updater, if there is one, to check for a newer release when a check is due. */
internal suspend fun checkUpdatesDue(shell: ShellState) {
    // A null updater skips the check; any thrown exception is discarded.
    runCatching { shell.extras.updates?.checkIfDue() }
}
