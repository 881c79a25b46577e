package com.telronix.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telronix.data.ChatSummary
import com.telronix.data.HomeLayout
import com.telronix.data.HomeRow
import com.telronix.data.HomeRows
import com.telronix.data.MediaItem
import com.telronix.data.ResumeRecord
import com.telronix.data.Series
import com.telronix.data.WatchLaterRecord
import com.telronix.ui.browse.BrowseSection
import com.telronix.ui.browse.BrowseTab
import com.telronix.ui.browse.FirstVideoCard
import com.telronix.ui.browse.HomeFirstPaint
import com.telronix.ui.browse.HomeOffCard
import com.telronix.ui.browse.RowFeed
import com.telronix.ui.components.rememberAheadListState
import com.telronix.ui.i18n.LocalStrings
import kotlinx.coroutines.delay

/**
 * The home screen: its rows, or a series page or row page opened from them.
 */
@Composable
fun HomeRowsView(
    state: ShellState,
    rows: List<HomeRow>,
    chats: List<ChatSummary>,
    art: Map<String, MediaItem>,
    onRowShown: (HomeRow) -> Unit,
    onArtWanted: (ResumeRecord) -> Unit,
    onRefresh: () -> Unit,
    // Asks for art for a watch-later record.
    onLaterArtWanted: (WatchLaterRecord) -> Unit = {},
    // The full feed for the row the viewer chose to see all of.
    seeAll: (HomeRow) -> RowFeed = { RowFeed.Loaded() },
    // Whether the rows have finished loading; while they haven't, an empty home
    // waits before showing the first-video card.
    rowsReady: Boolean = true,
    // Whether loading has stalled; handed to the rows content.
    stalled: Boolean = false,
    // Which parts of the home are on.
    layout: HomeLayout = HomeLayout(),
    // Opens home settings from the card shown when every shelf is off.
    onOpenHomeSettings: () -> Unit = {},
) {
    val s = LocalStrings.current
    // Both page states are kept above the early returns, so they survive while either page shows.
    var openSeries by remember { mutableStateOf<Series?>(null) }
    var openRow by remember { mutableStateOf<String?>(null) }
    // If two chats share an id, the later title wins.
    val titles = remember(chats) { chats.associate { it.id to it.title } }
    // Keyed on the titles, not the chats list, so a refresh that returns the
    // same names does not run it again.
    LaunchedEffect(titles) { state.noteChatTitles(chats) }
    val list = rememberAheadListState()
    // A remote has no Tab, so on TV a series or row page opened or closed puts the focus in the page.
    var pageShown by remember { mutableStateOf(openSeries to openRow) }
    LaunchedEffect(openSeries, openRow) {
        if (BigScreen.on && pageShown != (openSeries to openRow)) state.focusPage()
        pageShown = openSeries to openRow
    }

    // An open series page sits above even a row page, so you can follow a
    // series you opened from inside "See all".
    openSeries?.let { series ->
        val watch = rememberSeriesWatch(state)
        SeriesPage(
            state = state,
            shown = series,
            watch = watch,
            onClose = { openSeries = null },
        )
        // Returning early leaves out everything below, so the refresh hook and the row effects run
        // only while the rows themselves show.
        return
    }

    // A row page (See all) shows instead of the rows until it is closed.
    val paged = openRow?.let { key -> rows.firstOrNull { it.key == key } }
    // The page follows the key, so it shows the latest copy of the row from rows; if no row has
    // that key, the rows show again, and openRow keeps the key, so the page returns if the row
    // comes back.
    if (paged != null) {
        // Build the row's full feed once per row key.
        val feed = remember(paged.key) { seeAll(paged) }
        RowPage(
            state = state,
            row = paged,
            feed = feed,
            channelTitles = titles,
            chats = chats,
            artById = art,
            onArtWanted = onArtWanted,
            onLaterArtWanted = onLaterArtWanted,
            onOpenSeries = { openSeries = it },
            onBack = { openRow = null },
        )
        return
    }
    RegisterRefresh(state, onRefresh)

    // Only the first row of each kind is used; later Recent or Continue rows are ignored here.
    val recentRow = rows.filterIsInstance<HomeRow.Recent>().firstOrNull()
    val continueRow = rows.filterIsInstance<HomeRow.Continue>().firstOrNull()
    // Once the Recent row is in but not loaded, report it and the first
    // unloaded chat rows as shown.
    LaunchedEffect(recentRow?.loaded) {
        // Keyed on loaded alone, so chat rows that arrive later without that value changing are
        // not reported here; at most eight chat rows are.
        if (recentRow != null && !recentRow.loaded) {
            onRowShown(recentRow)
            rows.filterIsInstance<HomeRow.Chat>()
                .filterNot { it.loaded }
                .take(8)
                .forEach { onRowShown(it) }
        }
    }
    // Ask for art for every resume record.
    LaunchedEffect(continueRow?.records) {
        // Keyed on the records list, so an equal list handed in again does not ask for art a
        // second time.
        continueRow?.records?.forEach { onArtWanted(it) }
    }

    // The carousel is fed only when the layout turns it on.
    val carouselOn = layout.carousel
    val featured = rememberFeatured(
        if (carouselOn) recentRow else null,
        if (carouselOn) continueRow else null,
        art,
    )
    // Hide the Recent row unless it shows as a row or nothing is chosen, and
    // fill in each row's art.
    val shownRows = remember(rows, art) {
        // Rows for which withArt gives null are dropped.
        rows
            .filter { it !is HomeRow.Recent || it.asRow || it.noneChosen }
            .mapNotNull { row -> HomeRows.withArt(row, art) }
    }
    val watch = rememberSeriesWatch(state)
    val side = pageMargin()
    // On big screens the carousel sits under the top bar when there is
    // something to feature.
    val tvBar = state.tvBar
    // A null featured counts as something to feature; only an empty one keeps the carousel out
    // from under the bar.
    val carouselUnderBar = BigScreen.on && rows.isNotEmpty() && carouselOn &&
        (recentRow != null || continueRow != null) && featured?.isEmpty() != true
    DisposableEffect(carouselUnderBar) {
        // On leaving the under-bar mode, or the screen, the bar is put back on top so it is not
        // left hidden after a scroll.
        onDispose { if (carouselUnderBar) tvBar.setOnTop(true) }
    }
    // While the carousel sits under the top bar, tell the bar whether the list
    // has scrolled away from its top.
    LaunchedEffect(list, carouselUnderBar) {
        snapshotFlow {
            // When the carousel is not under the bar this stays false, so the bar is held on top;
            // the effect restarts when carouselUnderBar changes because this lambda captures its
            // value.
            carouselUnderBar &&
                (list.firstVisibleItemIndex > 0 || list.firstVisibleItemScrollOffset > 0)
        }.collect { scrolled ->
            tvBar.setOnTop(!scrolled)
        }
    }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(
            Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
        ) {
            if (rows.isEmpty()) {
                // Runs once each time the home enters the empty state.
                LaunchedEffect(Unit) { HomeFirstPaint.markReady() }
                // A draggable strip across the top that carries the brand.
                Box(Modifier.fillMaxWidth().height(TOP_DRAG).windowDrag()) {
                    HomeBrand(Modifier.align(Alignment.TopStart).padding(start = side, top = BRAND_TOP))
                }
                // Every shelf off: show the card that leads to home settings.
                if (layout.allOff) {
                    Box(
                        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(32.dp),
                        contentAlignment = Alignment.Center,
                    ) { HomeOffCard(onOpenHomeSettings) }
                } else {
                    // While rows are not ready, wait up to ten seconds before
                    // showing the first-video card.
                    var waitedOut by remember { mutableStateOf(false) }
                    // Leaving composition once the rows are ready cancels the wait; waitedOut
                    // stays true once set, even if rowsReady later turns false.
                    if (!rowsReady) LaunchedEffect(Unit) { delay(10_000); waitedOut = true }
                    if (rowsReady || waitedOut) {
                        Box(
                            Modifier.fillMaxSize()
                                .verticalScroll(rememberScrollState())
                                .padding(32.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            FirstVideoCard(
                                title = s.homeFirstTitle,
                                body = s.homeFirstBody,
                                more = s.homeFirstMore,
                                actionLabel = s.homeFirstOpenSaved,
                                onAction = {
                                    state.showChats(SAVED)
                                },
                            )
                        }
                    }
                }
            } else {
                BoxWithConstraints(Modifier.fillMaxSize()) {
                    HomeRows(
                        state = state,
                        rows = shownRows,
                        artById = art,
                        channelTitles = titles,
                        watchFor = watch,
                        strings = s,
                        side = side,
                        carouselOn = carouselOn,
                        featured = featured,
                        recentRow = recentRow,
                        continueRow = continueRow,
                        stalled = stalled,
                        onRefresh = onRefresh,
                        rowShown = onRowShown,
                        onArtWanted = onArtWanted,
                        onLaterArtWanted = onLaterArtWanted,
                        onOpenSeries = { openSeries = it },
                        onSeeAllRow = { openRow = it.key },
                        listState = list,
                    )
                }
            }
        }
    }
}
