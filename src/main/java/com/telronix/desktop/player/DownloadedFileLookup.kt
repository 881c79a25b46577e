/*
 * Finds a message's downloaded file through DownloadIndex, passing the shared desktop settings.
 */
package com.telronix.desktop.player

import com.telronix.desktop.DesktopServices
import com.telronix.desktop.DownloadIndex

internal suspend fun downloadedFile(chatId: Long, messageId: Long) =
    DownloadIndex.fileFor(DesktopServices.settings, chatId, messageId)
