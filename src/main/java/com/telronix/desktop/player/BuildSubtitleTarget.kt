/*
 * Assembles the description used for online subtitle search of the item now playing, combining the
 * item's metadata, the online hash of the current media and video ids looked up under a time
 * limit.
 */
package com.telronix.desktop.player

import androidx.compose.runtime.MutableState

import com.telronix.data.MediaItem
import com.telronix.online.OnlineSubtitles
import com.telronix.online.SubtitleTarget
import com.telronix.online.VideoIds

import kotlinx.coroutines.withTimeoutOrNull

 internal suspend fun buildSubtitleTarget(
    item: MediaItem,
    current: MutableState<PlayerMedia>,
): SubtitleTarget {
    // The id lookup gets three seconds; on timeout the search goes ahead with a default VideoIds
    // instead of waiting.
    val ids = withTimeoutOrNull(3_000) { videoIds(item) } ?: VideoIds()
    val file = item.fileName.ifBlank { item.title }
    return SubtitleTarget(
        fileName = file,
        sizeBytes = item.sizeBytes,
        hash = current.value.onlineHash(),
        caption = item.caption.ifBlank { null },
        languages = OnlineSubtitles.languagesFor(null),
        imdb = ids.imdb,
        tmdb = ids.tmdb,
    )
}
