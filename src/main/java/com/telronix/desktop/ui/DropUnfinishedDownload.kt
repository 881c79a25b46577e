package com.telronix.desktop.ui

import com.telronix.data.OfflineDownloads

/** Drop one unfinished download identified by its per-row [OfflineDownloads.Progress]; takes no Compose state. */
suspend fun dropUnfinishedDownload(state: ShellState, row: OfflineDownloads.Progress) {
    // Only the row's file id is passed on; other progress fields are unused.
    dropUnfinished(state, row.fileId)
}
