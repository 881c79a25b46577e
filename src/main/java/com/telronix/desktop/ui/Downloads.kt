package com.telronix.desktop.ui

import com.telronix.data.DownloadShelf
import com.telronix.data.OfflineDownloads
import com.telronix.data.ResumeRecord
import com.telronix.data.Td
import com.telronix.desktop.os.OpenExternal
import com.telronix.i18n.Messages
import java.io.File

// A sort selection is one settings write, nothing else.
internal suspend fun saveDownloadsSort(state: ShellState, sort: DownloadShelf.Sort) {
    state.settings.setDownloadsSort(sort)
}

// Reveals a download's finished file in the host file manager. The record's own path is used when
// it has one; otherwise the path is looked up from the message's current file id. A missing file
// toasts instead of opening the file manager.
internal suspend fun revealDownload(
    record: ResumeRecord,
    toast: (String) -> Unit,
    messages: Messages,
) {
    // A stored path is used even if its file is gone, and then no lookup is tried; that case ends
    // in the toast.
    val file = record.localPath?.let(::File) ?: runCatching {
        // A thrown lookup becomes null and leads to the toast.
        Td.localFilePath(Td.currentFileId(record.chatId, record.messageId, record.fileId))
    }.getOrNull()?.let(::File)
    if (file != null && file.exists()) OpenExternal.reveal(file) else toast(messages.downloadsFileGone)
}

// Restarts a download as a fresh queue entry, keyed on the message's current file id, or on the
// stored id if that lookup fails.
internal suspend fun restartDownload(record: ResumeRecord, state: ShellState) {
    val mediaItem = record.toMediaItem()
    val fileId = runCatching {
        Td.currentFileId(
            record.chatId,
            record.messageId,
            record.fileId,
        )
    }.getOrElse { record.fileId }
    // Only the file id is replaced; the rest of the item comes from the record.
    val item = mediaItem.copy(fileId = fileId)
    OfflineDownloads.start(state.downloads, item, record.chatTitle)
}
