/*
 * Restores a confirmed plan's backup, then toasts either success or the read-failure message.
 */
package com.telronix.desktop.ui

import com.telronix.data.BackupService
import com.telronix.data.RestorePlan
import com.telronix.i18n.Messages

/** Restores the confirmed backup and reports the outcome. */
internal suspend fun restoreBackup(
    toast: (String) -> Unit,
    s: Messages,
    backups: BackupService,
    plan: RestorePlan,
) {
    // Any exception thrown by restore is caught here and reported as failure rather than
    // propagated.
    val done = runCatching { backups.restore(plan.backup) }.isSuccess
    toast(if (done) s.backupRestored else s.backupReadFailed)
}
