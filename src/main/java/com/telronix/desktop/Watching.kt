package com.telronix.desktop

import com.telronix.data.MediaItem
import com.telronix.data.SettingsStore
import com.telronix.data.WatchLaterRecord
import com.telronix.data.WatchedRecord
import com.telronix.data.WatchedStore

/**
 * Marks [item] watched or not. Marking it watched also drops its saved position, so it leaves
 * Continue watching, and takes it off Watch later.
 */
suspend fun setWatched(watched: WatchedStore, settings: SettingsStore, item: MediaItem, chatTitle: String, mark: Boolean) {
    if (mark) {
        watched.mark(WatchedRecord.of(item, chatTitle))
        settings.forgetProgress(item.chatId, item.messageId)
    } else {
        watched.unmark(SettingsStore.progressKey(item.chatId, item.messageId))
    }
}

/** Puts [item] on Watch later, or takes it off. */
suspend fun setWatchLater(watched: WatchedStore, item: MediaItem, chatTitle: String, later: Boolean) {
    if (later) watched.watchLater.add(WatchLaterRecord.of(item, chatTitle))
    else watched.watchLater.remove(setOf(SettingsStore.progressKey(item.chatId, item.messageId)))
}
