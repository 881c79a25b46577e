package com.telronix.desktop.ui

import com.telronix.data.BackupService
import com.telronix.desktop.os.FilePicker
import com.telronix.i18n.Messages

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Saves the backup to a file chosen in a save dialog, and toasts the outcome. */
internal suspend fun pickAndSaveBackup(
    s: Messages,
    backups: BackupService,
    toast: (String) -> Unit,
) {
    // Cancelling the dialog gives null, which returns without any toast.
    val file = FilePicker.save(s.backupSaveTitle, backups.fileName(), "json") ?: return
    // The write runs on the IO dispatcher, off the caller's thread.
    val saved = withContext(Dispatchers.IO) { writeBackup(file, backups) }
    if (saved) {
        toast(s.backupSavedTo(file.absolutePath))
    } else {
        toast(s.backupFailed)
    }
}
