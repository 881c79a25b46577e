package com.telronix.desktop.ui

import com.telronix.data.BackupService

import java.io.File

/** Writes the backup to [file]; true if it was written. */
internal suspend fun writeBackup(file: File, backups: BackupService): Boolean =
    runCatching { file.writeText(backups.export()) }.isSuccess
