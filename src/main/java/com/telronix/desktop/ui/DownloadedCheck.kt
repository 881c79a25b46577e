/*
 * Reports downloaded when DownloadIndex.fileFor, given the settings, returns a non-null file.
 */
package com.telronix.desktop.ui

import com.telronix.desktop.DownloadIndex

private suspend fun isDownloaded(state: ShellState, chatId: Long, messageId: Long): Boolean =
    DownloadIndex.fileFor(state.settings, chatId, messageId) != null
