/*
 * Reads recent log lines on the IO dispatcher, asks the user for a txt target, writes the report
 * there, and reports every outcome through the toast callback.
 */
package com.telronix.desktop.ui

import com.telronix.data.LogExport
import com.telronix.data.SettingsStore
import com.telronix.desktop.os.FilePicker
import com.telronix.i18n.Messages
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Save the collected log lines to a chosen `.txt` file. */
suspend fun exportLogs(
    toast: (String) -> Unit,
    s: Messages,
    settings: SettingsStore,
    state: ShellState,
) {
    val lines = withContext(Dispatchers.IO) { recentLogLines() }
    // With no lines, the file picker never opens.
    if (lines.isEmpty()) {
        toast(s.logsEmpty); return
    }
    // A null target ends the export silently, with no toast.
    val target = FilePicker.save(s.logsSaveTitle, LogExport.fileName(), "txt") ?: return
    val ok = withContext(Dispatchers.IO) { saveLogReport(settings, state, target, lines) }
    toast(if (ok) s.logsSavedTo(target.absolutePath) else s.logsFailed)
}
