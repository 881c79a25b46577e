package com.telronix.desktop.player

import com.telronix.data.WatchCacheRules

/** Claims every streamed piece in the watch cache, each under the movie's title.
 *  Best-effort, as the single-piece claim. */
internal suspend fun claimJoined(
    rules: WatchCacheRules,
    streamed: List<OpenJoinedSource>,
    media: TelegramPlayerMedia,
) {
    runCatching {
        // Every piece is copied under the movie's title but keeps its own file id.
        val items = streamed.map { it.piece.copy(title = media.item.title) to it.fileId }
        rules.claimAll(items, media.chatTitle)
    }
}
