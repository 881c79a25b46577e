package com.telronix.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.telronix.ui.browse.RowFeed
import com.telronix.ui.components.PageFoot
import com.telronix.ui.components.rememberShimmer

/**
 * One grid line of cards: each cell sits in a box of `width` dp, with [CARD_GAP] between cells.
 */
@Composable
internal fun LazyItemScope.CellsLine(cellsInLine: List<Pair<Any, @Composable () -> Unit>>, width: Dp) {
    Row(horizontalArrangement = Arrangement.spacedBy(CARD_GAP)) {
        // The first element of each pair is ignored here; only the content is drawn.
        cellsInLine.forEach { (_, cellContent) -> Box(Modifier.width(width)) { cellContent() } }
    }
}

/** Shimmer placeholder line shown while the next page loads, sized like the last section's cards
 *  (or the default card width when there are no sections yet). */
@Composable
private fun SkeletonLine(sections: List<Pair<Dp, *>>, sizes: CardSizes) {
    val width = sections.lastOrNull()?.first ?: sizes.card
    // The poster style is used only when the width equals sizes.poster exactly; any other width
    // gets the plain skeleton.
    val poster = width == sizes.poster
    val shimmer = rememberShimmer()
    Row(horizontalArrangement = Arrangement.spacedBy(CARD_GAP)) {
        repeat(sizes.columnsFor(width)) { i -> PosterSkeleton(shimmer, poster, i, modifier = Modifier.width(width)) }
    }
}

/**
 * Footer item of a home feed: shows the feed's loading/failure state with a retry action bound to
 * the feed, and skeleton cards as its loading content.
 */
@Composable
internal fun LazyItemScope.RowPageItem(fed: RowFeed.State, feed: RowFeed, sections: List<Pair<Dp, *>>, sizes: CardSizes) {
    // remember(feed) keeps one bound retry reference per feed, so recomposition does not hand
    // PageFoot a new callback; it is rebuilt only when the feed changes.
    PageFoot(loading = fed.loading, failure = fed.failure, onRetry = remember(feed) { feed::retry }) {
        SkeletonLine(sections, sizes)
    }
}
