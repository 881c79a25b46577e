package com.telronix.desktop.player

import com.telronix.data.MediaItem
import com.telronix.online.OnlineMetadata
import com.telronix.online.VideoIds

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Looks up the video ids for an item on the IO dispatcher. */
internal suspend fun videoIds(item: MediaItem): VideoIds? =
    withContext(Dispatchers.IO) {
        // Returns null when no metadata source is current, as well as when idsFor finds nothing.
        OnlineMetadata.current?.idsFor(item)
    }
