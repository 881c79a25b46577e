package com.telronix.desktop.ui

import androidx.compose.runtime.MutableState

/**
 * Replaces the dialog state outright, so the UI shows only the latest result.
 */
internal suspend fun refreshStorageDialog(shellState: ShellState, dialog: MutableState<StorageDialog>) {
    // Re-run the storage check and show whatever dialog it produces.
    dialog.value = check(shellState, null)
}
