package com.telronix.desktop.ui

import androidx.compose.runtime.MutableState

import com.telronix.desktop.DesktopPaths
import com.telronix.desktop.os.FolderPicker
import com.telronix.i18n.Messages

import java.io.File

/**
 * Opens the folder chooser at root, or at the downloads folder's parent when there is no
 * root, and turns a picked folder into the dialog to show. A cancelled picker opens no
 * dialog.
 */
internal suspend fun pickStorageFolder(s: Messages, root: File?, state: ShellState, dialog: MutableState<StorageDialog>) {
    // With no root, the picker starts one level above the downloads folder.
    val start = root ?: DesktopPaths.downloadsDir.parentFile
    // Null means the picker was cancelled; the current dialog stays unchanged.
    val picked = FolderPicker.pick(s.storagePickTitle, start) ?: return
    dialog.value = check(state, picked)
}
