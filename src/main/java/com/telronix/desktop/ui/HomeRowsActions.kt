package com.telronix.desktop.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import com.telronix.data.FeaturedPick
import com.telronix.data.HomeRow
import com.telronix.data.MediaItem
import com.telronix.data.Series
import com.telronix.data.WatchLaterRecord
import com.telronix.ui.browse.HomeViewModel
import com.telronix.ui.browse.RowFeed

// Asks the model for the contents of a row when it is shown; other row kinds need no request.
private fun homePageRowClick(model: HomeViewModel, row: HomeRow) {
    when (row) {
        is HomeRow.Chat -> model.request(row.chatId)
        is HomeRow.Recent -> model.requestRecent()
        else -> Unit
    }
}

// Art requests for watch-later records are ignored here.
private fun homeRowsWatchLaterIgnored(record: WatchLaterRecord) = Unit

// No feed is attached to a row here.
private fun homeRowsNoFeed(row: HomeRow): RowFeed? = null

// Tells the top bar whether the carousel sits under it, and resets that when the effect leaves.
private fun DisposableEffectScope.homeRowsEffect(tvBar: TvBarFocus, carouselUnderBar: Boolean): DisposableEffectResult {
    tvBar.setOverArt(carouselUnderBar)
    // Reset to false on dispose so the bar does not stay in over-art mode after this content
    // leaves composition.
    return onDispose { tvBar.setOverArt(false) }
}

/**
 * Unknown ids give an empty string, never null.
 */
internal fun homeRowsTitleFor(titles: Map<Long, String>, id: Long): String =
    titles[id].orEmpty()

internal fun homeRowsOpenPlayer(state: ShellState, item: MediaItem) {
    state.openPlayer(item, false)
}

internal fun homeRowsOpenPick(
    state: ShellState,
    titles: Map<Long, String>,
    openSeries: MutableState<Series?>,
    pick: FeaturedPick,
) {
    // Copied to a local so the null check smart-casts it; a pick with a series opens that series,
    // never the detail view.
    val series = pick.series
    if (series != null) {
        openSeries.value = series
    } else {
        // A chat id missing from titles gives an empty title rather than failing.
        state.openDetail(
            DetailRequest(pick.item, titles[pick.item.chatId].orEmpty(), true),
        )
    }
}

private fun homeRowsSeriesSelected(openSeries: MutableState<Series?>, series: Series) {
    openSeries.value = series
}
