/*
 * Chooses what Play opens for a featured pick and draws that pick's full-screen backdrop.
 * FeaturedBackdrop gathers the item's thumbnails, cover and metadata artwork into one
 * BackdropSource and passes it to EdgeBackdrop. The source is remembered, so it is rebuilt only
 * when the item, the poster or the metadata URLs change.
 */
package com.telronix.desktop.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.telronix.data.FeaturedPick
import com.telronix.data.MediaItem
import com.telronix.ui.browse.HomeFirstPaint
import com.telronix.ui.browse.SeriesWatch
import com.telronix.ui.components.BackdropSource
import com.telronix.ui.components.EdgeBackdrop
import com.telronix.ui.components.rememberCover
import com.telronix.ui.online.rememberMeta

/** What Play opens for a featured entry. A show continues with its next episode
 *  or starts its first; anything else is its own item. */
internal fun playTarget(pick: FeaturedPick, watch: SeriesWatch): MediaItem {
    // A pick with no series plays its own item.
    val series = pick.series ?: return pick.item
    val progress = watch.progress(series)
    // If the series has no next episode and no episodes at all, Play falls back to the featured
    // item.
    val episode = progress.next ?: series.episodes.firstOrNull() ?: return pick.item
    return watch.pick(episode, progress)
}

@Composable
internal fun FeaturedBackdrop(pick: FeaturedPick, chatTitle: (Long) -> String, topFade: Dp) {
    val item = pick.item
    val meta = rememberMeta(item, pick.isShow)
    val posterBackdrop = rememberCover(item, chatTitle(item.chatId))
    // The keys cover the values read inside, so a change in the metadata URLs or the poster
    // produces a new source.
    val backdrop = remember(item, meta?.wideUrl, meta?.posterUrl, posterBackdrop) {
        BackdropSource(
            miniThumbnail = item.miniThumbnail,
            thumbnailFileId = item.thumbnailFileId,
            poster = posterBackdrop,
            backdrop = meta?.wideUrl,
            posterUrl = meta?.posterUrl,
        )
    }
    // Tells HomeFirstPaint once the backdrop is ready.
    EdgeBackdrop(backdrop, Modifier.fillMaxSize(), topFade = topFade, scrimAlpha = 0.4f, onReady = HomeFirstPaint::markReady)
}
