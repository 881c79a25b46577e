/*
 * Builds Home's vertical row list and the small shared pieces of row pages. homeRowsBox puts a
 * fixed featured item first, then an optional stalled banner, then one item per shown row. The
 * scroll-to-top and fast-scroller controls are drawn over that list and read the same list state,
 * so they follow one scroll position. The page helpers either pass their arguments straight to
 * cell composables or draw the back and more controls.
 */
package com.telronix.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telronix.data.FeaturedPick
import com.telronix.data.HomeRow
import com.telronix.data.Series
import com.telronix.data.MediaItem
import com.telronix.data.NewEpisode
import com.telronix.data.ResumeRecord
import com.telronix.data.WatchLaterRecord
import com.telronix.i18n.Messages
import com.telronix.ui.browse.SeriesWatch
import com.telronix.ui.components.FastScroller
import com.telronix.ui.components.LocalBottomChrome
import com.telronix.ui.components.ScrollToTop
import com.telronix.ui.icons.TmIcons

/** Home's scrolling row list, with the scroll-to-top and fast-scroller overlays on top of it. */
@Composable
internal fun BoxWithConstraintsScope.homeRowsBox(
    state: ShellState, side: Dp, list: LazyListState, onLaterArtWanted: (WatchLaterRecord) -> Unit,
    carouselOn: Boolean, recentRow: HomeRow.Recent?, continueRow: HomeRow.Continue?,
    featured: List<FeaturedPick>?, watch: SeriesWatch, titles: Map<Long, String>,
    stalled: Boolean, onRefresh: () -> Unit, shownRows: List<HomeRow>,
    onRowShown: (HomeRow) -> Unit, s: Messages, art: Map<String, MediaItem>,
    onArtWanted: (ResumeRecord) -> Unit,
    openSeries: MutableState<Series?>, openRow: MutableState<HomeRow?>,
) {
    // Card sizes come from the poster width and the width left after the side padding on both
    // edges; for example, a maxWidth of 1000dp with side 24dp leaves 952dp.
    val sizes = CardSizes.of(state.posterWidth, maxWidth - side * 2)
    // Arrows move the focus along a row's cards and between the rows.
    val VerticalScrollbar = Modifier.fillMaxSize().homeEndScrolls(list).arrowsMoveFocus().remembersRemoteItem()
    // The bottom padding adds the bottom chrome's height to 24dp, so the last row can scroll clear
    // of that chrome.
    LazyColumn(VerticalScrollbar, state = list,
        contentPadding = PaddingValues(bottom = 24.dp + LocalBottomChrome.current),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // The fixed key keeps this item's identity and scroll position when the rows below it
        // change.
        item(key = "featured", contentType = "featured") {
            // The lambda passes this@homeRowsBox because `this` inside an item lambda is the lazy
            // item scope, not the outer constraints scope.
            featuredSection(carouselOn, recentRow, continueRow, featured, this@homeRowsBox,
                side, watch, titles, state, openSeries)
        }
        // The banner appears only while stalled, and it sits between the featured item and the
        // rows.
        if (stalled) item(key = "stalled", contentType = "stalled") { stalledBanner(side, onRefresh) }
        // LazyColumn throws on duplicate keys, so rowKey must give each shown row a distinct key.
        items(shownRows, key = { rowKey(it) }, contentType = { rowContentType(it) }) { row ->
            rowItem(row, onRowShown, s, titles, side, sizes, state, art, onArtWanted,
                onLaterArtWanted, openRow, openSeries)
        }
    }
    // Both controls come after the list inside the box, so they draw above it.
    ScrollToTop(list)
    FastScroller(list)
}

/** Back button with its tooltip for a row page. */
@Composable
internal fun pageBackTooltip(s: Messages, onBack: () -> Unit) {
    // The same back string serves as both the tooltip text and the icon's content description.
    BarTooltip(s.commonBack, null) {
        IconButton(onBack) { Icon(TmIcons.arrowBack, s.commonBack) }
    }
}

/** Optional trailing text button: the label followed by a chevron. */
@Composable
internal fun pageMoreButton(more: Pair<String, () -> Unit>?) {
    // A null pair draws nothing.
    if (more == null) return
    val (label, onMore) = more
    TextButton(onMore) { Text(label); Icon(TmIcons.chevronRight, null, Modifier.size(18.dp)) }
}

/**
 * Forwards the resume record to ContinueCell unchanged.
 */
@Composable
private fun pageContinueCell(
    state: ShellState, record: ResumeRecord, art: Map<String, MediaItem>,
    titles: Map<Long, String>, onArtWanted: (ResumeRecord) -> Unit,
) {
    ContinueCell(state, record, art, titles, onArtWanted)
}

/**
 * Forwards the watch-later record and the series-open callback to LaterCell.
 */
@Composable
private fun pageLaterCell(
    state: ShellState, record: WatchLaterRecord, art: Map<String, MediaItem>,
    onLaterArtWanted: (WatchLaterRecord) -> Unit, onOpenSeries: (Series) -> Unit,
) {
    LaterCell(state, record, art, onLaterArtWanted, onOpenSeries)
}

/**
 * Forwards the new episode and the title map to NewEpisodeCell.
 */
@Composable
private fun pageNewEpisodeCell(state: ShellState, episode: NewEpisode, titles: Map<Long, String>) {
    NewEpisodeCell(state, episode, titles)
}

/** Reads every id as the chat row's own title. */
private fun chatRowTitle(row: HomeRow): (Long) -> String = { (row as HomeRow.Chat).title }

/** Looks the id up in [titles], empty when it is missing. */
private fun pageTitleOf(titles: Map<Long, String>): (Long) -> String = { titles[it] ?: "" }
