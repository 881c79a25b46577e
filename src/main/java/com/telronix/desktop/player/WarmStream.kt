package com.telronix.desktop.player

import com.telronix.data.MediaItem
import com.telronix.data.SettingsStore
import com.telronix.desktop.DownloadIndex
import com.telronix.player.StreamWarmup

/** Starts warming the stream when the item has no downloaded file. */
internal suspend fun warmStream(settings: SettingsStore, item: MediaItem, ignoreSavedPosition: Boolean) {
    // Only items with no indexed download for this chat and message are warmed.
    if (DownloadIndex.fileFor(settings, item.chatId, item.messageId) == null) {
        // The resume position is looked up under the item's upload variant.
        val resumeStart = if (ignoreSavedPosition) null else suspend { warmStartFromUpload(settings, item) }
        // The position lookup runs only if warm invokes the lambda, not beforehand.
        StreamWarmup.warm(item, resumeStart)
    }
}
