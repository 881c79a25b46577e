/*
 * Renders one home-screen row per list index as a lazy-list item. Each row reports itself once
 * through onRowShown, then draws a heading and either a placeholder strip or a rail picked by the
 * row's subtype. Clicks navigate only by writing the row or series into the openRow and openSeries
 * states the caller passes in.
 */
package com.telronix.desktop.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.Dp
import com.telronix.data.HomeRow
import com.telronix.data.MediaItem
import com.telronix.data.ResumeRecord
import com.telronix.data.Series
import com.telronix.data.WatchLaterRecord
import com.telronix.i18n.Messages
import com.telronix.ui.browse.HomeNoneChosenCard

/**
 * Returns an item-content lambda that takes the index, so index must lie within rows. Keying
 * LaunchedEffect on row.key reruns onRowShown only when a different row lands at that index.
 */
internal fun HomeRowsItem(
    rows: List<HomeRow>,
    onRowShown: (HomeRow) -> Unit,
    s: Messages,
    titles: Map<Long, String>,
    side: Dp,
    sizes: CardSizes,
    state: ShellState,
    art: Map<String, MediaItem>,
    onArtWanted: (ResumeRecord) -> Unit,
    onLaterArtWanted: (WatchLaterRecord) -> Unit,
    openRow: MutableState<HomeRow?>,
    openSeries: MutableState<Series?>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val row = rows[index]
    val loaded = row.isLoaded()
    LaunchedEffect(row.key) { onRowShown(row) }
    // Each home row: a heading, then its strip; rows not loaded yet show a placeholder strip.
    Column {
        val heading = row.title(s, titles)
        val count = row.countLabel(s)
        // Passing null makes the heading unclickable. That happens before loading, and for a
        // Recent row with noneChosen, which shows HomeNoneChosenCard instead of entries.
        RowHeading(heading, count, side, if (loaded && (row !is HomeRow.Recent || !row.noneChosen)) ({ openRow.value = row }) else null)
        if (!loaded) {
            // The placeholder is sized with sizes.card, from the same sizes object the loaded
            // rails receive.
            PlaceholderStrip(side, sizes.card)
        } else when (row) {
            is HomeRow.Continue -> Strip(side) { continueRail(row, sizes, state, art, titles, onArtWanted) }
            is HomeRow.WatchLater -> Strip(side) { watchLaterRail(row, sizes, state, art, onLaterArtWanted) { openSeries.value = it } }
            is HomeRow.NewEpisodes -> Strip(side) { newEpisodesRail(row, sizes, state, titles) }
            is HomeRow.Chat -> ShelfStrips(
                state,
                side,
                sizes,
                row.entries,
                { entry -> chatTitle(row, entry) },
                { openSeries.value = it },
            )
            is HomeRow.Recent ->
                if (row.noneChosen) HomeNoneChosenCard(side, side)
                else ShelfStrips(
                    state,
                    side,
                    sizes,
                    row.entries,
                    { id -> titles[id].orEmpty() },
                    { openSeries.value = it },
                )
        }
    }
}
