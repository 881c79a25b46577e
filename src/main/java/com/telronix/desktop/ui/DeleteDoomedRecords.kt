package com.telronix.desktop.ui

import com.telronix.data.ResumeRecord
import com.telronix.desktop.DownloadIndex
import com.telronix.i18n.Messages

/** Delete the downloads of the given resume records; toast how many could not be deleted. */
suspend fun deleteDoomedRecords(doomed: List<ResumeRecord>, toast: (String) -> Unit, s: Messages, state: ShellState) {
    // Every record is attempted even after a failure; for example, 2 failing of 5 toasts 2.
    val locked = doomed.count { !DownloadIndex.delete(state.settings, it) }
    if (locked > 0) toast(s.downloadsLocked(locked))
}
