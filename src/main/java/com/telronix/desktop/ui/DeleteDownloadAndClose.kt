package com.telronix.desktop.ui

import com.telronix.data.MediaItem
import com.telronix.data.ResumeRecord
import com.telronix.desktop.DownloadIndex
import com.telronix.i18n.Messages

/**
 * Remove a keep through [DownloadIndex.delete] and report whether it went, then
 * close the pane. The pane is closed even when there is no keep.
 */
suspend fun deleteDownloadAndClose(state: ShellState, s: Messages, kept: ResumeRecord?, item: MediaItem, toast: (String) -> Unit) {
    // With no keep there is no toast, but the pane still closes.
    if (kept != null) {
        val removed = DownloadIndex.delete(state.settings, kept)
        // If delete returns false, the toast says the keep is in use instead of removed.
        toast(if (removed) s.downloadsRemoved(item.title) else s.downloadsInUse)
    }
    closeDetailPane(state)
}
