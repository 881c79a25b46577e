package com.telronix.desktop.ui

import com.telronix.data.ContentProtection
import com.telronix.data.MediaItem
import com.telronix.data.ResumeRecord
import com.telronix.data.Td
import com.telronix.desktop.os.OpenExternal
import com.telronix.i18n.Messages
import java.io.File

// The file may have moved or been deleted after download, so prefer a still-present path
// before asking the library where the (current) file is.
internal suspend fun openDownloadedFile(
    record: ResumeRecord?,
    item: MediaItem,
    toast: (String) -> Unit,
    messages: Messages,
) {
    // Without a recorded file on disk, only open the file if the chat allows saving its content.
    if (record?.localPath?.let(::File)?.isFile != true && !Td.maySave(item.chatId, item.messageId)) {
        // A missing resume record or recorded file counts as no local copy, so the chat's save
        // permission decides whether opening is allowed.
        toast(ContentProtection.NOT_SAVABLE)
        return
    }
    val stored = record?.localPath?.let(::File)
    // A stored path that is no longer a regular file falls through to the library lookup.
    if (stored != null && stored.isFile) {
        OpenExternal.open(stored)
        return
    }
    val current =
        runCatching { Td.localFilePath(Td.currentFileId(item.chatId, item.messageId, item.fileId)) }
            .getOrNull()
            ?.let(::File)
    if (current == null) toast(messages.downloadsFileGone) else OpenExternal.open(current)
}
