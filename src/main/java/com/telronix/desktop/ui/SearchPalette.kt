package com.telronix.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telronix.data.ChatGate
import com.telronix.data.ChatSummary
import com.telronix.data.Series
import com.telronix.ui.browse.GlobalSearchViewModel
import com.telronix.ui.browse.rememberLinkOffer
import com.telronix.ui.browse.rememberUsernameChat
import com.telronix.ui.components.LoadMoreAhead
import com.telronix.ui.components.rememberToast
import com.telronix.ui.i18n.localStrings
import com.telronix.ui.nav.BackHandler
import com.telronix.ui.theme.Floating
import com.telronix.ui.theme.FloatingTone
import com.telronix.ui.theme.floatingSurface
import com.telronix.ui.theme.localOnFloating
import kotlinx.coroutines.delay

private val PALETTE_WIDTH: Dp = 640.dp
internal val LIST_HEIGHT: Dp = 520.dp
internal const val PAGE = 6
internal const val SKELETONS = 3
internal const val RECENT_CHATS = 5

/**
 * Search palette: one floating panel over a scrim, closed by back or by a click on the
 * scrim.
 */
@Composable
fun BoxScope.SearchPalette(
    state: ShellState,
    search: GlobalSearchViewModel,
    chats: List<ChatSummary>,
    onOpenSeries: (Series) -> Unit,
) {
    val s = localStrings.current
    val ui by search.state.collectAsState()
    // Starts as an empty set until the settings flow emits, so no row is marked favorite at first.
    val favorites by state.settings.favorites.collectAsState(emptySet<Long>())
    // Recent searches are only offered while the chat gate has no allowed set.
    val recents by state.settings.recentSearches.collectAsState(emptyList<String>())
    val chatCatalogue by ChatGate.allowed.collectAsState()
    val watch = rememberSeriesWatch(state)

    val scope = rememberCoroutineScope()
    val toast = rememberToast()
    val focus = remember { FocusRequester() }
    // Whether the chat section is expanded; reset whenever the query text changes.
    val allChats = remember { mutableStateOf(false) }
    val selected = remember { mutableIntStateOf(-1) }

    val text = state.paletteQuery
    val query = ui.query
    BackHandler(enabled = true) { state.paletteOpen = false }

    // Runs once each time the palette enters composition, not on every recomposition.
    LaunchedEffect(Unit) {
        if (state.paletteSubmit) {
            // A pending submit runs the search for the current text once.
            state.paletteSubmit = false
            search.submit(text.text)
        } else {
            // Select the whole query so the first keystroke replaces it.
            state.paletteQuery = text.copy(selection = TextRange(0, text.text.length))
        }
        // Requesting focus can throw if the requester is not yet attached, so a failure is ignored
        // rather than ending the effect.
        runCatching { focus.requestFocus() }
    }
    // A new query text collapses the chat section again.
    LaunchedEffect(query.text) { allChats.value = false }

    val direct = rememberUsernameChat(query.text)
    val link = rememberLinkOffer(query.text, direct)
    // Set once a search has been running for 15 seconds without finishing.
    val stalled = remember(query) { mutableStateOf(false) }
    val loading = ui.searching
    // Keyed on loading as well, so a search that finishes restarts the effect, cancels the pending
    // delay and leaves stalled false.
    LaunchedEffect(query, loading) {
        stalled.value = false
        if (ui.searching) {
            delay(15_000L)
            stalled.value = true
        }
    }
    // Rows are rebuilt only when one of these keys changes. Anything buildRows reads that is not
    // listed here will not refresh them.
    val rows = remember(
        ui, chats, favorites, recents, chatCatalogue, allChats.value, query.text,
        direct, stalled.value, link,
    ) {
        // A typed link gets its own row at the top, ahead of the built rows.
        val shortcut = link?.let { PaletteRow.Link(it) }
        buildList {
            if (shortcut != null) add(shortcut)
            addAll(
                buildRows(
                    ui, chats, favorites,
                    recents = if (chatCatalogue != null) emptyList() else recents,
                    allChats = allChats.value,
                    search = search,
                    byUsername = direct,
                    onSearchWord = { name -> onQueryChange(state, search, name) },
                    slow = stalled.value,
                ),
            )
        }
    }
    // Indices of the rows that can take the keyboard selection.
    val pickable = rows.indices.filter { rows[it].pickable }

    LaunchedEffect(rows) {
        // Keeps the selection on a pickable row when the rows change. It falls back to the first
        // pickable row, or -1 when there is none.
        if (selected.intValue !in pickable) selected.intValue = pickable.firstOrNull() ?: -1
    }
    // Keep the keyboard selection in view, scrolling so it sits two items below the top.
    val listState = rememberLazyListState()
    LaunchedEffect(selected.intValue) {
        val target = selected.intValue
        if (target < 0) return@LaunchedEffect
        val visible = listState.layoutInfo.visibleItemsInfo
        val first = visible.firstOrNull()?.index ?: 0
        val last = visible.lastOrNull()?.index ?: 0
        // With nothing laid out yet, first and last are both 0, so any target scrolls. Otherwise a
        // target on or past either edge scrolls; target 7 goes to item 5, and targets 0 to 2 go to
        // item 0.
        if (target <= first || target >= last) listState.animateScrollToItem((target - 2).coerceAtLeast(0))
    }
    // Load the next page of results as the list nears its end.
    val onLoadMore = remember(search) { { search.loadMore() } }
    // No further page is asked for while one is loading or after the end is reached.
    val hasMore = !ui.loadingMore && !ui.endReached
    listState.LoadMoreAhead(hasMore, 5, onLoadMore)
    // Clicking the scrim closes the palette.
    val scrim = remember { MutableInteractionSource() }
    Box(
        Modifier
            .matchParentSize()
            .background(FloatingTone.scrim)
            .clickable(interactionSource = scrim, indication = null) { close(state) },
        contentAlignment = Alignment.TopCenter,
    ) {
        // The panel swallows its own clicks so they don't reach the scrim.
        val surface = remember { MutableInteractionSource() }
        Column(
            modifier = Modifier.padding(24.dp, 72.dp, 24.dp, 48.dp).widthIn(max = PALETTE_WIDTH).fillMaxWidth()
                .floatingSurface(tone = FloatingTone.dialog, shape = Floating.dialogShape)
                .clickable(interactionSource = surface, indication = null) {},
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The whole subtree is drawn on a floating surface.
            CompositionLocalProvider(localOnFloating provides true) {
                paletteContent(
                    query = query, search = search, s = s, text = text, focus = focus, pickable = pickable,
                    state = state, rows = rows, ui = ui, onOpenSeries = onOpenSeries, scope = scope,
                    toast = toast, selected = selected, allChats = allChats, listState = listState, watch = watch,
                )
            }
        }
    }
}
