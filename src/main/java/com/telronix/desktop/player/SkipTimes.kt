/*
 * Looks up skip segments for the playing item from online metadata.
 */
package com.telronix.desktop.player

import com.telronix.online.OnlineMetadata
import com.telronix.online.SkipSegment

/**
 * Only the media item is passed on; the chat title goes unused.
 */
internal suspend fun skipTimes(
    online: OnlineMetadata,
    media: TelegramPlayerMedia,
): List<SkipSegment> = online.skipTimes(media.item)
