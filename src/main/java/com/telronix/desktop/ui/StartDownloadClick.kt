package com.telronix.desktop.ui

import com.telronix.data.ContentProtection
import com.telronix.data.OfflineDownloads
import com.telronix.data.ResumeRecord
import com.telronix.data.Td
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Starts a download for a record. The file id is re-resolved from the message first; if that
// fails, the stored id is used instead.
private class StartDownloadClick(
    private val scope: CoroutineScope,
    private val record: ResumeRecord,
    private val toast: (String) -> Unit,
    private val state: ShellState,
) : () -> Unit {
    override fun invoke() {
        // The check and the download run in the coroutine, so invoke returns before either
        // finishes.
        scope.launch {
            // Protected content is refused with a toast instead of being downloaded.
            if (!Td.maySave(record.chatId, record.messageId)) {
                toast(ContentProtection.NOT_SAVABLE)
                // Ends only this coroutine; no download is queued.
                return@launch
            }
            val fileId = runCatching {
                Td.currentFileId(record.chatId, record.messageId, record.fileId)
            }.getOrElse { record.fileId }
            // Only the file id is swapped; every other field comes from the record.
            OfflineDownloads.start(state.downloads, record.toMediaItem().copy(fileId = fileId), record.chatTitle)
        }
    }
}
