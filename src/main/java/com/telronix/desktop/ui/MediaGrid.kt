/*
 * Shows one chat's videos as a lazy grid with the chat's top chrome and bottom bar laid over it. A
 * MediaListViewModel per chat id supplies the loaded items, and the chat's filter, sort, minimum
 * size, watch progress and watched set are collected as state. gridVideos then turns these into
 * the shown tiles and a count of tiles hidden by size. A keyboard-navigation surface maps tile
 * positions to grid indices. Playing saves the scroll position and the tile's FocusRequester, and
 * the close callback restores both, so the remembered position, tileFocus and lastTile must
 * outlive the player.
 */
package com.telronix.desktop.ui

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.dp
import com.telronix.data.ChatSummary
import com.telronix.data.CourseProgress
import com.telronix.data.MediaItem
import com.telronix.data.PageQueries
import com.telronix.data.SeriesShelf
import com.telronix.data.SettingsStore
import com.telronix.data.ShelfEntry
import com.telronix.data.SizeFilter
import com.telronix.data.VideoFilter
import com.telronix.data.VideoSort
import com.telronix.data.WatchPoint
import com.telronix.i18n.Messages
import com.telronix.ui.browse.MediaListViewModel
import com.telronix.ui.browse.VideoArt
import com.telronix.ui.browse.gridVideos
import com.telronix.ui.components.LoadMoreAhead
import com.telronix.ui.components.PageFoot
import com.telronix.ui.components.PopoverAnchor
import com.telronix.ui.components.TmDropdownMenu
import com.telronix.ui.components.rememberToast
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.collectIsFocusVisibleAsState
import com.telronix.ui.theme.focusRing
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * A chat's videos in place of the page: a grid of tiles under the chat's chrome (back, title,
 * info) and over its bar (search, favourite, the size-hidden notice, sort and filter). A click
 * plays, or opens the details when the viewer asked for details first; a right-click opens them.
 */
@Composable
fun MediaGridPage(state: ShellState, chat: ChatSummary) {
    val s = LocalStrings.current
    val scope = rememberCoroutineScope()
    val toast = rememberToast()
    // The model is requested with the chat id as key and reads pages through the shared
    // PageQueries.cache.
    val model = rememberViewModel(chat.id) { MediaListViewModel(chat.id, PageQueries.cache) }
    val content by model.state.collectAsState()
    // Each flow is remembered per chat id, so recomposition keeps collecting the same flow; All
    // and Newest show until it first emits.
    val filter by remember(chat.id) { state.settings.videoFilter(chat.id) }.collectAsState(VideoFilter.All)
    val sort by remember(chat.id) { state.settings.videoSort(chat.id) }.collectAsState(VideoSort.Newest)
    val minSize by state.settings.minSizeBytes.collectAsState()
    val favourites by state.settings.favorites.collectAsState()
    val recent by state.settings.recentSearches.collectAsState()
    val progress by state.settings.watchProgress.collectAsState(emptyMap())
    val watched by state.watched.watched.collectAsState(emptyMap())
    // These three reset when the chat id changes; gridReturn holds the first visible index and
    // offset saved when a video is played.
    val searching = remember(chat.id) { mutableStateOf(false) }
    val query = remember(chat.id) { mutableStateOf("") }
    val gridReturn = remember(chat.id) { mutableStateOf<Pair<Int, Int>?>(null) }
    // The grid starts from the index and offset stored on the model rather than at the top.
    val grid = rememberLazyGridState(model.scrollIndex, model.scrollOffset)
    val sortAnchor = remember { PopoverAnchor() }
    var sortOpen by remember { mutableStateOf(false) }
    var sizeOpen by remember { mutableStateOf(false) }

    // runCatching keeps a failure in rememberChat from propagating out of the effect.
    LaunchedEffect(chat.id) { runCatching { rememberChat(state, chat) } }
    LaunchedEffect(content.items) { rememberNames(chat, content) }
    LaunchedEffect(searching.value) { focusSearch(searching, state) }
    // Typing settles for a moment before the chat is searched.
    LaunchedEffect(query.value) {
        // Each new query value cancels the previous effect, so typeQuery runs only after 350 ms
        // without typing; typing "abc" quickly issues one search.
        delay(350)
        typeQuery(model, query)
    }
    DisposableEffect(state) {
        // The page installs its own search opener on the shared state, and the disposer returned
        // below runs when state changes or the page leaves.
        state.searchOpener = { searching.value = true }
        SearchOpenerDisposer(state)
    }
    DisposableEffect(model, grid) { ScrollMemorizer(model, grid) }

    // A chat whose videos are the episodes of one show is taken as a course: its progress heads the grid.
    val watch = rememberSeriesWatch(state)
    // Starts as Computed(null) and is recomputed whenever content or watch changes; singleOrNull
    // is null for zero or several shelf entries, so only a single Show entry counts as a course.
    val course by produceState(Computed<CourseProgress?>(null), content, watch) {
        loadCourseProgress(SeriesShelf.arrange(content.items).singleOrNull() is ShelfEntry.Show, watch, content)
    }
    // Recomputed only when one of these six inputs changes; only the keys of watched and progress
    // reach gridVideos.
    val arranged = remember(content.items, filter, sort, minSize, progress, watched) {
        gridVideos(content.items, filter, sort, minSize, watched.keys, progress.keys)
    }
    // Closing the player or the details scrolls the grid back and puts the focus on the tile played.
    val play = { item: MediaItem, tile: FocusRequester ->
        gridReturn.value = grid.firstVisibleItemIndex to grid.firstVisibleItemScrollOffset
        state.play(item, chat.title) {
            scope.launch {
                gridReturn.value?.let { (index, offset) -> grid.scrollToItem(index, offset) }
                clearReturn(gridReturn)
                state.focusBack(tile)
            }
        }
    }
    val details = { item: MediaItem -> state.openDetail(DetailRequest(item, chat.title)) }
    // Arrows move between the tiles, which follow the course heading when it shows. The surface is
    // kept across recompositions, so it reads the newest tiles through an updated state.
    val tiles = rememberUpdatedState(IntArray(arranged.shown.size) { it + if (course.value != null) 1 else 0 })
    // The surface is remembered per grid state, so it reads tiles through the updated state
    // instead of capturing the array.
    val nav = rememberKeyboardNav(remember(grid) { SectionedGridSurface(grid) { tiles.value } })
    // A remote has no Tab, so on TV the chat opened takes the focus: its first tile once there is
    // one, the page (its back button) until then; so does a size picked from the bar's chip, which
    // may leave the bar as it is picked.
    LaunchedEffect(arranged.shown.isEmpty(), minSize) {
        // Runs when the grid turns empty or non-empty and when minSize changes, and only on the
        // big-screen UI.
        if (BigScreen.on) if (arranged.shown.isEmpty()) state.focusPage() else nav.focus(0)
    }
    // An arrow from the top buttons (Down) or the bar (Up) goes back into the tiles, to the one
    // last focused.
    var lastTile by remember(chat.id) { mutableIntStateOf(0) }
    val tileFocus = remember(chat.id) { mutableMapOf<String, FocusRequester>() }
    // Negative values are skipped, so moving focus out of the tiles keeps the last tile index.
    LaunchedEffect(nav) { snapshotFlow { nav.current }.collect { if (it >= 0) lastTile = it } }
    // The index is clamped to the last shown tile: lastTile 12 with 5 tiles shown focuses 4. An
    // empty grid focuses the page instead, which avoids index -1.
    val backToTiles = { if (arranged.shown.isEmpty()) state.focusPage() else nav.focus(lastTile.coerceAtMost(arranged.shown.size - 1)) }
    // Returning true consumes only a key-down of the given arrow while tiles exist; any other key
    // passes on to the wrapped content.
    val intoTiles = { toward: Key ->
        Modifier.onKeyEvent { ev ->
            val into = ev.type == KeyEventType.KeyDown && ev.key == toward && arranged.shown.isNotEmpty()
            if (into) backToTiles()
            into
        }
    }
    // The Sort and size menus open under their own cells of the bar, not at its left end.
    val barAnchor = remember { PopoverAnchor() }
    val sizeAnchor = remember { PopoverAnchor() }
    val density = LocalDensity.current
    // Offsets a menu by its cell's left edge minus the bar's, in dp, with missing bounds counted
    // as 0: cell at 600 px, bar at 100 px, density 2 gives 250 dp.
    val under = { cell: PopoverAnchor ->
        with(density) { DpOffset(((cell.bounds?.left ?: 0f) - (barAnchor.bounds?.left ?: 0f)).toDp(), 0.dp) }
    }

    Box(Modifier.fillMaxSize()) {
        // Loading ahead is requested only while more pages exist and the last load-more has not
        // failed.
        LoadMoreAhead(grid, content.more && content.moreFailure == null, onLoadMore = model::loadMore)
        LazyVerticalGrid(
            GridCells.Adaptive(state.posterWidth),
            Modifier.fillMaxSize().navKeys(nav) { arranged.shown.size },
            grid,
            PaddingValues(start = pageMargin(), end = pageMargin(), top = ChatTopClearance, bottom = ChatBarClearance + 8.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // The course heading spans a full row under its own key, which is why tile indices
            // shift by one.
            course.value?.let { c ->
                item(span = { GridItemSpan(maxLineSpan) }, key = "course") { Text(s.seriesWatchedOf(c.done, c.total), color = Tone.muted, style = MaterialTheme.typography.bodyMedium) }
            }
            // Keying by item id keeps each tile's state attached to its video when sorting or
            // filtering reorders the list.
            itemsIndexed(arranged.shown, key = { _, it -> it.id }) { index, item ->
                val key = SettingsStore.progressKey(item.chatId, item.messageId)
                // A tile made anew (the window shrunk to the mini player drops the tiles out of view)
                // takes its old requester, so the focus can go back to the tile played.
                val tile = tileFocus.getOrPut(item.id) { FocusRequester() }
                // Progress is looked up by the chat-and-message key, and the same key decides
                // whether the tile shows as watched.
                VideoTile(item, chat.title, progress[key], key in watched, Modifier.navCell(nav, index, tile), { play(item, tile) }, { details(item) })
            }
            // The foot is always the last item, and the first matching case wins: a spinner while
            // loading with no items, a retry note on failure with no items, an empty note when
            // nothing is shown, else the page foot.
            item(span = { GridItemSpan(maxLineSpan) }, key = "foot") {
                when {
                    content.loading && content.items.isEmpty() -> Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) { Loading(48.dp) }
                    content.failed != null && content.items.isEmpty() -> EmptyNote(TmIcons.warning, content.failed!!, s.commonTryAgain, model::retry)
                    arranged.shown.isEmpty() && !content.loading -> EmptyNote(
                        TmIcons.grid,
                        when {
                            // A search query takes precedence, then an empty chat, then all items
                            // hidden by size (10 items with sizeHidden 10 shows the size label),
                            // then the filters.
                            content.query.isNotEmpty() -> s.gridSearchNone(content.query)
                            content.items.isEmpty() -> s.gridNone
                            arranged.sizeHidden == content.items.size -> s.gridSizeHiddenLabel(arranged.sizeHidden)
                            else -> s.gridNoneFiltered
                        },
                        if (filter != VideoFilter.All) s.gridFilterAll else null,
                    ) { scope.launch { runCatching { resetChatFilter(state, chat) } } }
                    else -> PageFoot(content.loadingMore, content.moreFailure, MediaGridRetryMore(model)) { Loading(32.dp) }
                }
            }
        }
        // Down from the top chrome and Up from the bar (below) return focus to the tiles.
        Box(Modifier.align(Alignment.TopStart).then(intoTiles(Key.DirectionDown))) { ChatTopChrome(state, chat) }
        // barAnchor records the bar's bounds, which under uses as the origin for both menus.
        Box(Modifier.align(Alignment.BottomCenter).then(barAnchor.modifier).then(intoTiles(Key.DirectionUp))) {
            ChatBar(
                state = state,
                searching = searching.value,
                query = query.value,
                onQuery = { query.value = it },
                onSubmit = { typed -> scope.launch { runCatching { addSearch(state, typed) } } },
                busy = content.loading,
                onOpenSearch = { searching.value = true },
                onCloseSearch = { searching.value = false; query.value = ""; backToTiles() },
                onSearchDown = { state.focusPage() },
                recent = recent,
                onClearRecent = { scope.launch { runCatching { clearRecentSearches(state) } } },
                favourite = chat.id in favourites,
                onToggleFavourite = { scope.launch { runCatching { toggleChatFavorite(state, chat) } } },
                onSort = { sortOpen = true },
                sortAnchor = sortAnchor,
                filtered = filter != VideoFilter.All,
                sizeHidden = arranged.sizeHidden,
                onSizeHidden = { sizeOpen = true },
                sizeAnchor = sizeAnchor,
            )
            // One menu lists every sort and then every filter, ticking the current ones; a pick
            // closes the menu before the save is launched.
            TmDropdownMenu(sortOpen, { sortOpen = false }, offset = under(sortAnchor)) {
                VideoSort.entries.forEach { option ->
                    MenuChoice(option.label(s), option == sort) {
                        sortOpen = false
                        scope.launch { runCatching { mediaGridPageSetVideoSort(state, chat, option) } }
                    }
                }
                HorizontalDivider()
                VideoFilter.entries.forEach { option ->
                    MenuChoice(option.label(s), option == filter) {
                        sortOpen = false
                        scope.launch { runCatching { mediaGridPageSetVideoFilter(state, chat, option) } }
                    }
                }
            }
            TmDropdownMenu(sizeOpen, { sizeOpen = false }, offset = under(sizeAnchor)) {
                // Only notches below the current minimum are offered, at most the last six of
                // them, so with eight such notches the first two are dropped; if none are below,
                // the menu is empty.
                SizeFilter.NOTCHES.filter { it < minSize }.takeLast(6).forEach { notch ->
                    MenuChoice(s.gridMinSize(SizeFilter.label(notch)), false) {
                        sizeOpen = false
                        scope.launch { saveMinSize(state, notch, toast) }
                    }
                }
            }
        }
    }
}

/** A menu row that ticks the current choice. */
@Composable
private fun MenuChoice(label: String, current: Boolean, onClick: () -> Unit) {
    // The check icon appears only on the current choice.
    DropdownMenuItem(
        text = { Text(label) },
        onClick = onClick,
        leadingIcon = { if (current) Icon(TmIcons.check, null) },
    )
}

/**
 * A video's tile: its picture with how far it was watched, its title, and its size and length.
 * Focused from the keyboard, its picture wears the focus frame.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
private fun VideoTile(item: MediaItem, chatTitle: String, point: WatchPoint?, watched: Boolean, cell: Modifier, onPlay: () -> Unit, onDetails: () -> Unit) {
    val s = LocalStrings.current
    val interaction = remember { MutableInteractionSource() }
    val focused by interaction.collectIsFocusVisibleAsState()
    // A secondary-button press opens the details, while a click plays; the shared interaction
    // source lets keyboard focus drive the focus ring below.
    Column(
        cell.clip(RoundedCornerShape(10.dp))
            .onPointerEvent(PointerEventType.Press) { if (it.button == PointerButton.Secondary) onDetails() }
            .clickable(interaction, LocalIndication.current, onClick = onPlay),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The picture keeps a 16:9 frame, clipped to the same rounded shape as the ring.
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(10.dp)).focusRing(focused, RoundedCornerShape(10.dp))) {
            VideoArt(item, Modifier.fillMaxSize(), chatTitle)
            if (watched) Icon(TmIcons.check, null, Modifier.align(Alignment.TopEnd).padding(6.dp), tint = Tone.accent)
            // The progress bar is drawn only for unwatched videos with a fraction: 0.25 fills a
            // quarter of the width.
            point?.fraction?.takeIf { !watched }?.let { done ->
                Box(Modifier.align(Alignment.BottomStart).fillMaxWidth(done).height(3.dp).background(Tone.accent))
            }
        }
        Text(correctedTitle(item.chatId, item.messageId, SeriesShelf.tileTitle(item)), color = Tone.text, style = MaterialTheme.typography.titleSmall, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Text(
            listOfNotNull(
                s.formatter.size(item.sizeBytes).takeIf { item.sizeBytes > 0 },
                item.durationSec.takeIf { it > 0 }?.let { "%d:%02d".format(it / 60, it % 60) },
                item.qualityTags.firstOrNull(),
            ).joinToString(" · "),
            color = Tone.muted, style = MaterialTheme.typography.bodySmall, maxLines = 1,
        )
    }
}

/**
 * The when covers every VideoSort entry without else, so a new entry will not compile until it has
 * a label.
 */
private fun VideoSort.label(s: Messages) = when (this) {
    VideoSort.Newest -> s.gridSortNewest
    VideoSort.Oldest -> s.gridSortOldest
    VideoSort.Name -> s.gridSortName
    VideoSort.Largest -> s.gridSortLargest
    VideoSort.Longest -> s.gridSortLongest
}

/**
 * This is also exhaustive over VideoFilter, so a new filter needs a label here.
 */
private fun VideoFilter.label(s: Messages) = when (this) {
    VideoFilter.All -> s.gridFilterAll
    VideoFilter.Unwatched -> s.gridFilterUnwatched
    VideoFilter.InProgress -> s.gridFilterInProgress
    VideoFilter.Watched -> s.gridFilterWatched
}
