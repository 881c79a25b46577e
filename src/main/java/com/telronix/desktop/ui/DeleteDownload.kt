package com.telronix.desktop.ui

import com.telronix.data.MediaItem
import com.telronix.data.ResumeRecord
import com.telronix.desktop.DownloadIndex
import com.telronix.i18n.Messages

// Deletes the item's download and reports the outcome in a toast.
suspend fun deleteDownload(
    state: ShellState,
    doomed: ResumeRecord,
    toast: (String) -> Unit,
    s: Messages,
    item: MediaItem,
) {
    // When delete returns false, the toast reports the download as in use instead of removed.
    val freed = DownloadIndex.delete(state.settings, doomed)
    toast(
        if (freed) s.downloadsRemoved(item.title) else s.downloadsInUse,
    )
}
