package com.telronix.desktop.ui

import androidx.compose.runtime.MutableState

import com.telronix.data.BackupRead
import com.telronix.data.BackupService
import com.telronix.data.BackupWords
import com.telronix.data.RestorePlan
import com.telronix.desktop.os.FilePicker
import com.telronix.i18n.Messages

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Lets the user open a backup file, then plans the restore and asks to confirm. */
internal suspend fun restoreFromPickedFile(
    s: Messages,
    toast: (String) -> Unit,
    backups: BackupService,
    restorePlan: MutableState<RestorePlan?>,
) {
    val file = FilePicker.open(s.backupPickTitle, *arrayOf("json")) ?: return
    val text = withContext(Dispatchers.IO) { readBackupText(file) }
    if (text == null) {
        toast(s.backupReadFailed)
        return
    }
    // A file that fails validation is refused before any restore is planned.
    val read = backups.read(text)
    if (read !is BackupRead.Ok) {
        // When refusal gives null, the function ends without a toast.
        BackupWords.refusal(read)?.let(toast)
        return
    }
    val plan = backups.plan(read.backup)
    // A plan with nothing to restore is reported rather than confirmed.
    if (plan.nothing) {
        toast(s.backupRestoreNothing)
    } else {
        // Setting the state awaits confirmation; nothing is restored yet.
        restorePlan.value = plan
    }
}
