package com.telronix.desktop.player

import androidx.compose.runtime.MutableState
import com.telronix.data.MediaItem
import com.telronix.data.Td

/**
 * Returns the stored item, or refreshes it from [item]'s `chatId`/`messageId`;
 * on a hit the refreshed item is stored back into [post].
 */
internal suspend fun refreshMediaIfMissing(post: MutableState<MediaItem?>, item: MediaItem): MediaItem? {
    // A stored item returns at once; no session wait or refresh happens.
    readPost(post)?.let { return it }
    // Waits for an authorized session before refreshing; any failure yields null.
    val fresh = runCatching {
        Td.awaitAuthorizedSession()
        Td.refreshMedia(item.chatId, item.messageId)
    }.getOrNull()
    // A failed or null refresh leaves post unchanged, so the next call tries again.
    return fresh?.also { writePost(post, it) }
}
