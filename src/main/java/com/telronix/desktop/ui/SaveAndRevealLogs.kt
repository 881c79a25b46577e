/*
 * Saves the logs, then toasts the file's path and reveals it, or toasts a failure if saving
 * returns null.
 */
package com.telronix.desktop.ui

import com.telronix.desktop.os.OpenExternal
import com.telronix.i18n.L

internal suspend fun saveAndRevealLogs(toast: (String) -> Unit) {
    val file = SendLogs.save()
    if (file == null) {
        toast(L.logsFailed)
    } else {
        toast(L.logsSavedTo(file.absolutePath))
        OpenExternal.reveal(file)
    }
}
