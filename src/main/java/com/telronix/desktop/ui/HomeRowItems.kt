/*
 * Supplies the top and stall items for a lazy list of home rows, plus the key and content-type
 * functions for its items. The header shows the featured carousel only when the carousel is on, a
 * recent or continue row exists, and the featured list is not known to be empty; otherwise it
 * shows the brand over a window drag strip.
 */
package com.telronix.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telronix.data.FeaturedPick
import com.telronix.data.HomeRow
import com.telronix.data.MediaItem
import com.telronix.data.Series
import com.telronix.ui.browse.SeriesWatch

/** Header item: the featured carousel with the brand on top, or just the brand over a drag strip. */
@Composable
internal fun LazyItemScope.homeRowsViewFeatured(carouselOn: Boolean, recentRow: HomeRow.Recent?, continueRow: HomeRow.Continue?, featured: List<FeaturedPick>?, boxScope: BoxWithConstraintsScope, side: Dp, watch: SeriesWatch, titles: Map<Long, String>, state: ShellState, openSeries: MutableState<Series?>)
{
    // A null featured list still passes this check, since null?.isEmpty() gives null and null !=
    // true; only an empty list falls through to the brand strip.
    if (carouselOn && (recentRow != null || continueRow != null) && featured?.isEmpty() != true)
    {
        // On big screens the hero grows by TV_BAR_HEIGHT to reach under the bar; elsewhere
        // underBar is 0 and topFade ends up null.
        val underBar = if (BigScreen.on) TV_BAR_HEIGHT else 0.dp
        val heroHeight = featuredHeight(boxScope.maxWidth, boxScope.maxHeight) + underBar
        Box {
            // Extra top inset only when a bar sits above the hero.
            val topInset = if (underBar > 0.dp) underBar * 1.2f else null
            // Each callback is remembered against what it captures, so the carousel gets the same
            // instances until titles or state change.
            FeaturedCarousel(
                featured,
                heroHeight,
                side,
                watch,
                remember(titles) { { id: Long -> featuredTitle(titles, id) } },
                remember(state) { { item: MediaItem -> playFeaturedItem(state, item) } },
                remember(state, titles) { { pick: FeaturedPick -> openFeaturedPick(state, titles, openSeries, pick) } },
                topFade = topInset,
            )
            HomeBrand(Modifier.align(Alignment.TopStart).padding(start = side, top = BRAND_TOP))
        }
    }
    else
    {
        LaunchedEffect(Unit) {
        }
        Box(Modifier.fillMaxWidth().height(TOP_DRAG).windowDrag()) {
            HomeBrand(Modifier.align(Alignment.TopStart).padding(start = side, top = BRAND_TOP))
        }
    }
}

@Composable
internal fun LazyItemScope.homeRowStalled(side: Dp, onRefresh: () -> Unit)
{
    HomeStalledLine(side, onRefresh)
}

/**
 * Taking the key from the row itself lets each item keep its identity when rows reorder.
 */
internal fun homeRowKey(row: HomeRow): Any = row.key

/**
 * Using the row's runtime class as content type means composition is reused only between rows of
 * the same subtype.
 */
internal fun homeRowContentType(row: HomeRow): Any = row::class
