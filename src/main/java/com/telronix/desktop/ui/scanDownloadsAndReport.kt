package com.telronix.desktop.ui

import com.telronix.data.SettingsStore
import com.telronix.desktop.DownloadIndex
import com.telronix.i18n.Messages

/**
 * Scans the downloads folder and shows how many files were found. When something was
 * found, the viewer is sent to the Downloads screen.
 */
internal suspend fun scanDownloadsAndReport(settings: SettingsStore, toast: (String) -> Unit, s: Messages, state: ShellState) {
    val found = DownloadIndex.scan(settings)
    // An empty scan only shows a toast; the viewer moves to Downloads only when files were found.
    if (found.isEmpty()) toast(s.storageScanClean) else {
        toast(s.storageScanFound(found.size))
        state.go(Destination.Downloads)
    }
}
