package com.telronix.desktop.ui

import com.telronix.i18n.Messages
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Write the name-check report off the main thread and surface the result.
 */
suspend fun reportNameCheck(toast: (String) -> Unit, s: Messages) {
    // A single result: a report file (saved), null (nothing to report), or a failure.
    withContext(Dispatchers.IO) { runCatching { saveNameCheck() } }
        .onSuccess { file ->
            toast(if (file == null) s.logsNameReportEmpty else s.logsNameReportSaved(file.absolutePath))
        }
        .onFailure { toast(s.logsFailed) }
}
