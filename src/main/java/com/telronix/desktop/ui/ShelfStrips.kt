package com.telronix.desktop.ui

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import com.telronix.data.Series
import com.telronix.data.SeriesShelf
import com.telronix.data.ShelfEntry
import com.telronix.ui.components.IconTip
import com.telronix.ui.components.warmUpOnIntent
import com.telronix.ui.online.localOnlineArt

/** An edge arrow of a shelf strip, shown with a tooltip; it tracks
 *  hover so the icon can react to it.
 */
@Composable
internal fun StripArrow(
    icon: ImageVector,
    label: String,
    modifier: Modifier,
    alpha: Float,
    onClick: () -> Unit,
) {
    // This is remembered so the same source survives recomposition; a new one each time would lose
    // the hover state.
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    IconTip(label, modifier) {
        stripArrowContent(alpha, source, onClick, hovered, icon, label)
    }
}

/** Splits the entries into posters and videos and shows each kind
 *  in its own strip, only when it has entries.
 */
@Composable
internal fun ShelfStrips(
    state: ShellState,
    side: Dp,
    sizes: CardSizes,
    entries: List<ShelfEntry>,
    chatTitle: (Long) -> String,
    onOpenSeries: (Series) -> Unit,
) {
    // The split reruns only when a different entries list arrives, and each kind keeps its
    // original order.
    val (posters, videos) =
        remember(entries) {
            entries.partition { SeriesShelf.isPoster(it) }
        }
    // A kind with no entries gets no strip at all, not an empty one.
    if (posters.isNotEmpty()) {
        Strip(side) {
            posterStrip(
                state, posters, sizes, chatTitle, onOpenSeries,
            )
        }
    }
    if (videos.isNotEmpty()) {
        Strip(side) {
            videoStrip(
                state, videos, sizes, chatTitle, onOpenSeries,
            )
        }
    }
}

/** One shelf's cells at a fixed width, keyed for stable
 *  positions, each warming up its file on intent.
 */
internal fun LazyListScope.shelf(
    state: ShellState,
    entries: List<ShelfEntry>,
    width: Dp,
    poster: Boolean,
    chatTitle: (Long) -> String,
    onOpenSeries: (Series) -> Unit,
) {
    // Keys must be unique within the list, since lazy lists reject duplicate keys. Stable keys
    // keep each cell's state attached to its entry when the list changes, and the content type
    // lets only cells of the same kind reuse each other's composition.
    items(
        entries,
        key = { shelfKey(it) },
        contentType = { shelfContentType(poster, it) },
    ) { entry ->
        val item = (entry as? ShelfEntry.File)?.item
        // The item is null for any entry that is not a file.
        Box(
            modifier =
                Modifier
                    .width(width)
                    .warmUpOnIntent(item),
            contentAlignment = Alignment.TopStart,
        ) {
            ShelfCell(
                state, entry, poster, chatTitle, onOpenSeries,
            )
        }
    }
}

/** Turns online art on for the given content. */
@Composable
fun OnHome(content: @Composable () -> Unit) {
    CompositionLocalProvider(localOnlineArt provides true, content = content)
}
