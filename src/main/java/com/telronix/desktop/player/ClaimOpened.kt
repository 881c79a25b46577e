package com.telronix.desktop.player

import com.telronix.data.WatchCacheRules

/** Claims the opened file in the watch cache. Best-effort: a failure is swallowed. */
internal suspend fun claimOpened(
    rules: WatchCacheRules,
    media: TelegramPlayerMedia,
    fileId: Int,
) {
    // Any exception from claim is discarded, so the caller never sees it.
    runCatching { rules.claim(media.item, media.chatTitle, fileId) }
}
