package com.telronix.desktop.ui

import com.telronix.data.LogExport
import com.telronix.data.SettingsStore
import java.io.File

/** Writes the settings + log report built from the given lines to [file];
 *  returns whether writing succeeded. */
internal suspend fun saveLogReport(
    settings: SettingsStore,
    state: ShellState,
    file: java.io.File,
    lines: List<String>,
): Boolean {
    // Any exception from building the names or writing the file yields false instead of
    // propagating.
    return runCatching {
        val known = LogExport.knownNames(settings, state.watched)
        file.writeText(LogExport.report(desktopFeedbackFacts(), lines, known))
    }.isSuccess
}
