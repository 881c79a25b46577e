package com.telronix.desktop.ui

import com.telronix.desktop.DownloadIndex

// Ids of the items whose downloads are present on disk.
suspend fun loadPresentIds(state: ShellState): Set<String> = DownloadIndex.presentIds(state.settings)
