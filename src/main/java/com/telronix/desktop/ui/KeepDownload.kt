package com.telronix.desktop.ui

import com.telronix.desktop.DownloadIndex

import java.io.File

/** Keep the given downloaded file in the download index. */
suspend fun keepDownload(state: ShellState, file: File) {
    // Suspends, so callers need a coroutine, as KeepDownloadAction provides.
    DownloadIndex.keep(state.settings, file)
}
