/*
 * Lays out one home row as a full-page grid. The row's records or shelf entries become id-keyed
 * composable cells, grouped into sections that each have a cell width. Each section is chunked
 * into lines that fit the available width, and each line becomes one LazyColumn item. When a
 * RowFeed is attached, its state drives early page loading through LoadMoreAhead and adds a
 * trailing footer item while a page loads or after a failure.
 */
package com.telronix.desktop.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telronix.data.HomeRow
import com.telronix.data.MediaItem
import com.telronix.data.ResumeRecord
import com.telronix.data.Series
import com.telronix.data.WatchLaterRecord
import com.telronix.data.SeriesShelf
import com.telronix.data.ShelfEntry
import com.telronix.ui.browse.RowFeed
import com.telronix.ui.components.FastScroller
import com.telronix.ui.components.LoadMoreAhead
import com.telronix.ui.components.LocalBottomChrome
import com.telronix.ui.components.ScrollToTop
import com.telronix.ui.components.rememberAheadListState

/**
 * Emits the lazy items for all sections into scope: one item per chunked line, then at most one
 * footer item. Sections keep their given order, and cells keep their list order within each line.
 */
private fun rowPageSectionsContent(
    sections: List<Pair<Dp, List<Pair<String, @Composable () -> Unit>>>>,
    feed: RowFeed?,
    fed: RowFeed.State?,
    sizes: CardSizes,
    scope: LazyListScope,
) {
    sections.forEachIndexed { at, (width, cells) ->
        val columns = sizes.columnsFor(width)
        // chunked needs columns to be at least 1; for example, 10 cells at 4 columns give lines of
        // 4, 4 and 2, and the short last line is laid out as it is.
        val lines = cells.chunked(columns)
        lines.forEachIndexed { line, cellsInLine ->
            // Keyed by the first cell's id, since a line has no id of its own.
            scope.item(key = "s$at-$line-${cellsInLine.first().first}") {
                rowPageLineCells(cellsInLine, width)
            }
        }
    }
    // The footer appears only when both the feed and its state exist and a page is loading or the
    // last load failed; an idle feed adds nothing after the last line.
    if (feed != null && fed != null && (fed.loading || fed.failure != null)) {
        scope.item(key = "foot", contentType = "foot") {
            rowPageFooter(fed, feed, sections, sizes)
        }
    }
}

/** The grid body: a vertical lazy list of wrapped lines. */
@Composable
internal fun BoxWithConstraintsScope.rowPageBody(
    state: ShellState,
    side: Dp,
    fed: RowFeed.State?,
    row: HomeRow,
    art: Map<String, MediaItem>,
    feed: RowFeed?,
    onOpenSeries: (Series) -> Unit,
    titles: Map<Long, String>,
    onArtWanted: (ResumeRecord) -> Unit,
    onLaterArtWanted: (WatchLaterRecord) -> Unit,
) {
    // Cell sizes come from the poster width and the width left after side padding on both edges,
    // so a 1000dp box with 40dp sides sizes cells for 920dp.
    val sizes = CardSizes.of(state.posterWidth, maxWidth - side * 2, peek = false)
    // Only the entries are taken from the feed state as a remember key, so the sections rebuild
    // when new entries arrive but not when only the loading or failure fields change.
    val fedEntries = fed?.entries
    val sections =
        remember(row, art, sizes, fedEntries, titles) {
            // Continue rows use the wide cell width and the other two record rows use the card
            // width, each as a single section; the r-, l- and n- prefixes keep keys of different
            // cell kinds apart.
            when (row) {
                is HomeRow.Continue -> {
                    listOf(
                        sizes.wide to
                            (row.records + row.more).map { record ->
                                "r-${record.chatId}_${record.messageId}" to @Composable {
                                    rowPageContinueCell(state, record, art, titles, onArtWanted)
                                }
                            },
                    )
                }

                is HomeRow.WatchLater -> {
                    listOf(
                        sizes.card to
                            (row.records + row.more).map { record ->
                                "l-${record.id}" to @Composable {
                                    rowPageWatchLaterCell(
                                        state,
                                        record,
                                        art,
                                        onLaterArtWanted,
                                        onOpenSeries,
                                    )
                                }
                            },
                    )
                }

                is HomeRow.NewEpisodes -> {
                    listOf(
                        sizes.card to
                            row.episodes.map { episode ->
                                "n-${episode.item.id}" to @Composable {
                                    rowPageNewEpisodeCell(state, episode, titles)
                                }
                            },
                    )
                }

                is HomeRow.Chat -> {
                    // Chat rows prefer loaded feed entries; without them, the row's own entries
                    // are followed by its extra items arranged through SeriesShelf.arrange.
                    shelfSections(
                        state,
                        sizes,
                        fedEntries ?: (row.entries + SeriesShelf.arrange(row.more)),
                        chatTitle = { id -> rowPageChatTitle(row, id) },
                        onOpenSeries,
                    )
                }

                is HomeRow.Recent -> {
                    // Recent rows fall back to their own entries alone, with chat titles looked up
                    // in the titles map.
                    shelfSections(
                        state,
                        sizes,
                        fedEntries ?: row.entries,
                        chatTitle = { id -> rowPageRecentTitle(titles, id) },
                        onOpenSeries,
                    )
                }
            }
        }
    // Warm the next page before the user reaches the end.
    val list = rememberAheadListState()
    if (feed != null && fed != null) {
        // Whether more is wanted is recomputed on each composition from the feed state and whether
        // the list is scrolling right now.
        val wants = fed.wants(list.isScrollInProgress)
        // Remembering the lambda per feed keeps the same callback instance across recompositions,
        // so LoadMoreAhead gets a new one only when the feed changes.
        val onMore: () -> Unit = remember(feed) { { feed.loadMore() } }
        LoadMoreAhead(list, wants, FEED_LINES_AHEAD, onMore)
    }
    // Each wrapped line of cells is one item of the vertical lazy list.
    LazyColumn(
        Modifier.fillMaxSize().homeEndScrolls(list).remembersRemoteItem(),
        list,
        contentPadding =
            PaddingValues(
                start = side,
                top = 8.dp,
                end = side,
                bottom = 24.dp + LocalBottomChrome.current,
            ),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // The list scope is passed in explicitly because rowPageSectionsContent is a plain
        // function, not a LazyListScope extension.
        rowPageSectionsContent(sections, feed, fed, sizes, this)
    }
    // Both overlays come after the list in the enclosing box and drive the same list state.
    ScrollToTop(list)
    FastScroller(list)
}

/**
 * Draws a shelf entry in poster form; shelfCardCell is identical except that it passes poster =
 * false to ShelfCell.
 */
@Composable
internal fun shelfPosterCell(
    state: ShellState,
    entry: ShelfEntry,
    chatTitle: (Long) -> String,
    onOpenSeries: (Series) -> Unit,
) {
    ShelfCell(state, entry, poster = true, chatTitle, onOpenSeries)
}

@Composable
internal fun shelfCardCell(
    state: ShellState,
    entry: ShelfEntry,
    chatTitle: (Long) -> String,
    onOpenSeries: (Series) -> Unit,
) {
    ShelfCell(state, entry, poster = false, chatTitle, onOpenSeries)
}
