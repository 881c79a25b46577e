package com.telronix.desktop.ui

import com.telronix.desktop.DownloadIndex
import com.telronix.i18n.Messages

import java.io.File

/** Discard a downloaded file; toast when it could not be deleted. */
suspend fun discardDownload(file: File, toast: (String) -> Unit, s: Messages) {
    // A false result from discard toasts the file name; success stays silent.
    if (!DownloadIndex.discard(file)) toast(s.downloadsDeleteFailed(file.name))
}
