package com.telronix.desktop.ui

import com.telronix.data.BackupService

import java.io.File
import kotlin.coroutines.cancellation.CancellationException

/** Writes the backup to [file]; true if it was written. */
internal suspend fun writeBackup(file: File, backups: BackupService): Boolean =
    runCatching { file.writeText(backups.export()) }
        .onFailure { if (it is CancellationException) throw it }.isSuccess
