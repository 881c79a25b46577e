/*
 * Builds the History page from three stored lists (resume records, watched records and watch-later
 * records), keeps only the chats the kids lock allows, and orders each list by date or by
 * lowercase title. Continue and Watched become HistoryCard values, laid out by historyCards under
 * day headings and drawn by HistoryTile; Watch later records go through WatchLaterTile, which
 * reuses the same tile. The shown ids drive one GridSelection, which the tiles reach through
 * LocalHistorySelection to draw tick boxes. Every removal and clear goes through one edit helper
 * that reports a count and offers an undo.
 */
package com.telronix.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import com.telronix.data.ChatGate
import com.telronix.data.DayGroup
import com.telronix.data.HistoryUndo
import com.telronix.data.MediaItem
import com.telronix.data.ResumeRecord
import com.telronix.data.Series
import com.telronix.data.SettingsStore
import com.telronix.data.WatchLaterRecord
import com.telronix.data.WatchPoint
import com.telronix.data.WatchedRecord
import com.telronix.data.WatchedStore
import com.telronix.i18n.Messages
import com.telronix.ui.browse.ChatSort
import com.telronix.ui.browse.HistoryTab
import com.telronix.ui.browse.continueCardTitle
import com.telronix.ui.components.rememberActionToast
import com.telronix.ui.components.rememberCover
import com.telronix.ui.components.rememberToast
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.Tone
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/** The selection of the History page, for the tiles that draw their own tick box. */
private val LocalHistorySelection = compositionLocalOf<GridSelection?> { null }

/** A Continue or Watched line as the page shows it; [record] is what its edits remove. */
private class HistoryCard(val id: String, val item: MediaItem, val chatTitle: String, val at: Long, val record: Any)

/** The tab's label. */
internal val HistoryTab.label: String
    get() = LocalStrings.current.let { s ->
        when (this) {
            HistoryTab.Continue -> s.historyContinue
            HistoryTab.Watched -> s.viewingWatched
            HistoryTab.WatchLater -> s.browseTabWatchLater
        }
    }

/**
 * The History page: Continue watching, Watched and Watch later, each newest first under day
 * headings or by name ([ShellState.historySort], saved as it changes). Cards can be ticked
 * (click while selecting, Shift+click for a range, Ctrl/⌘+A for all) and removed with Delete;
 * every removal and "Clear all" offers an undo.
 */
@Composable
fun HistoryPage(state: ShellState) {
    val s = LocalStrings.current
    val scope = rememberCoroutineScope()
    val toast = rememberToast()
    val undoToast = rememberActionToast()
    // Keyed on Unit, so the sort observer starts once when the page enters composition and is not
    // restarted on recomposition.
    LaunchedEffect(Unit) { observeHistorySort(state) }
    // While the kids lock is on, only its chats' videos show.
    val gate by ChatGate.browsing.collectAsState()
    // A null gate means no lock, so `null != false` keeps every record; with a gate, a chat
    // outside it gives `false != false` and the record is dropped.
    val resume = state.settings.continueWatching.collectAsState().value.filter { gate?.contains(it.chatId) != false }
    val watched = state.watched.history.collectAsState().value.filter { gate?.contains(it.chatId) != false }
    val later = state.watched.watchLater.items.collectAsState().value.filter { gate?.contains(it.chatId) != false }
    // Starts as an empty map until the store emits, so tiles show no progress bar at first.
    val progress = state.settings.watchProgress.collectAsState(emptyMap())
    // A one-shot request: setting it opens the detail page for the show's first episode and then
    // resets it to null, so the same show can be opened again. The reset relaunches the effect
    // with null, which does nothing. A show with no episodes would throw at first().
    val openShow = remember { mutableStateOf<Series?>(null) }
    LaunchedEffect(openShow.value) {
        openShow.value?.let { state.openDetail(DetailRequest(it.episodes.first(), it.episodes.first().chatId.let(state::chatTitleOf))) }
        openShow.value = null
    }
    val tab = state.historyTab
    val byName = state.historySort == ChatSort.Name
    // The filtered lists are new objects on each recomposition, but remember compares keys with
    // equals, so the cards are rebuilt only when their contents, the tab or the sort change.
    val cards: List<HistoryCard> = remember(tab, resume, watched, byName) {
        when (tab) {
            HistoryTab.Continue -> resume.map { HistoryCard(it.key, it.toMediaItem(), it.chatTitle, it.updatedAt, it) }
            HistoryTab.Watched -> watched.map { HistoryCard(it.key, it.toMediaItem(), it.chatTitle, it.watchedAt, it) }
            HistoryTab.WatchLater -> emptyList()
        }.let { list -> if (byName) list.sortedBy { it.item.title.lowercase() } else list }
    }
    val laterShown = remember(later, byName) { if (byName) later.sortedBy { it.title.lowercase() } else later }
    // These ids follow the order the grid shows, so a selection index maps to the card at that
    // position.
    val ids = if (tab == HistoryTab.WatchLater) laterShown.map { it.id } else cards.map { it.id }
    val shownIds = rememberUpdatedState(ids)
    // The selection is remembered per tab, so switching tabs starts a fresh one. Reading through
    // rememberUpdatedState makes it map an index against the current list, and getOrNull gives
    // null for an index past its end.
    val selection = remember(tab) { GridSelection(history = true) { shownIds.value.getOrNull(it) } }
    // Drops ticks whose cards are no longer shown, for example after a removal or after the kids
    // lock changes.
    LaunchedEffect(ids) { selection.keepOnly(ids.toSet()) }

    // `said` turns the number of affected cards into the toast text, and `work` returns the
    // HistoryUndo that the undo action uses.
    fun edit(said: (Int) -> String, work: suspend (SettingsStore, WatchedStore) -> HistoryUndo) =
        runHistoryEdit(scope, state, undoToast, toast, said, s.browseUndo, work)
    val removeLater: (List<WatchLaterRecord>) -> Unit = { gone -> edit(s::browseRemovedFromHistory) { st, w -> watchLaterRemoveCards(st, w, gone) } }
    // The ticked ids are read before the selection is cleared.
    val removeSelected: () -> Unit = {
        val picked = selection.ids
        selection.clear()
        when (tab) {
            HistoryTab.WatchLater -> removeLater(laterShown.filter { it.id in picked })
            // The cast holds because on this tab every card was built from a ResumeRecord, and the
            // cards are remembered per tab.
            HistoryTab.Continue -> cards.filter { it.id in picked }.map { it.record as ResumeRecord }
                .let { gone -> edit(s::browseRemovedFromHistory) { st, w -> continuePageRemoveCards(st, w, gone) } }
            HistoryTab.Watched -> cards.filter { it.id in picked }.map { it.record as WatchedRecord }
                .let { gone -> edit(s::browseRemovedFromHistory, RemoveWatchedCards(gone)::invoke) }
        }
    }
    // Clears the selection first, then empties the whole current tab. Watch later reports its
    // clear with the removal message, not the history-cleared one.
    val clearAll: () -> Unit = {
        selection.clear()
        when (tab) {
            HistoryTab.Continue -> edit(s::toastHistoryCleared, ::continuePageClearAll)
            HistoryTab.Watched -> edit(s::toastHistoryCleared, ClearWatchedHistory()::invoke)
            HistoryTab.WatchLater -> edit(s::browseRemovedFromHistory, ::watchLaterClearAll)
        }
    }

    val grid = rememberLazyGridState()
    // The last index comes from the grid's item count, which includes day headings, so navigation
    // spans headings as well as cards.
    val nav = rememberKeyboardNav(remember(grid) { GridSurface(grid, { 0 }, { grid.layoutInfo.totalItemsCount - 1 }) })
    // The keys handler gets ids through a lambda, so it reads the current list rather than the one
    // from its first composition.
    Box(Modifier.fillMaxSize().historyKeys(selection, { ids }, removeSelected)) {
        Column(Modifier.fillMaxSize().padding(horizontal = pageMargin())) {
            Row(Modifier.fillMaxWidth().padding(vertical = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text(s.browseTabHistory, color = Tone.text, style = MaterialTheme.typography.headlineSmall)
                Spacer(Modifier.weight(1f))
                HistoryTab.entries.forEach { t -> FilterChip(t == tab, { state.historyTab = t }, label = { Text(t.label) }) }
                // Flips between date and name order, and the label shows the current sort.
                FilterChip(byName, { state.historySort = state.historySort.toggled },
                    label = { Text(s.browseSortBy(state.historySort.label)) }, leadingIcon = { Icon(TmIcons.sort, null) })
                // Select and Clear all appear only when the tab shows something.
                if (ids.isNotEmpty()) {
                    TextButton({ selection.start() }) { Text(s.historySelect) }
                    TextButton(clearAll) { Text(s.historyClearAll) }
                }
            }
            if (ids.isEmpty()) {
                EmptyNote(TmIcons.history, s.historyEmpty(tab.label), null) {}
                // Returns from the Column, so the header row stays but no grid is composed.
                return@Column
            }
            CompositionLocalProvider(LocalHistorySelection provides selection) {
                LazyVerticalGrid(GridCells.Adaptive(220.dp), Modifier.fillMaxSize().focusRequester(state.pageFocus).navKeys(nav) { ids.size },
                    state = grid, horizontalArrangement = Arrangement.spacedBy(12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    if (tab == HistoryTab.WatchLater) {
                        // Watch later cells are keyed by record id and each takes one column.
                        items(laterShown.size, WatchLaterKeyFunction({ _, r -> r.id }, laterShown),
                            WatchLaterSpanFunction({ _, _, _ -> GridItemSpan(1) }, laterShown), WatchLaterContentTypeFunction(laterShown)) { i ->
                            WatchLaterGridItem(this, i, laterShown, state, nav, removeLater, progress, openShow)
                        }
                    } else {
                        historyCards(cards, byName, s, state, selection, progress.value)
                    }
                }
            }
        }
        if (selection.active) {
            HistorySelectionBar(selection, ids, removeSelected, Modifier.align(Alignment.BottomCenter).padding(start = 24.dp, end = 24.dp, bottom = NavBarClearance))
        }
    }
}

/** The Continue or Watched cards, under a heading per day unless sorted by name. */
private fun LazyGridScope.historyCards(
    cards: List<HistoryCard>, byName: Boolean, s: Messages, state: ShellState, selection: GridSelection,
    progress: Map<String, WatchPoint>,
) {
    // Sorted by name, the cards form a single section with a null day, so no heading is emitted.
    val sections = if (byName) listOf(null to cards) else DayGroup.sections(cards) { it.at }
    // Counts only cards, not headings: with three cards under Today and two under Yesterday, the
    // first Yesterday card gets index 3, which is its position in ids.
    var index = 0
    sections.forEach { (day, run) ->
        if (day != null) item(key = "day-${day.date}", span = { GridItemSpan(maxLineSpan) }) {
            Text(dayLabel(day, s), Modifier.padding(top = 8.dp), color = Tone.muted, style = MaterialTheme.typography.titleSmall)
        }
        // Captured because the item lambdas run after this loop has finished; reading index inside
        // them would see the final total.
        val first = index
        items(run.size, key = { run[it].id }) { i ->
            val card = run[i]
            HistoryTile(first + i, card.id, card.item, card.chatTitle, progress[card.id]?.fraction, selection,
                onOpen = { state.play(card.item, card.chatTitle) {} })
        }
        index += run.size
    }
}

/**
 * Zero days ago reads as Today and one as Yesterday. Older days get a medium localized date in the
 * language of s.tag.
 */
private fun dayLabel(day: DayGroup, s: Messages): String = when (day.daysAgo()) {
    0L -> s.historyToday
    1L -> s.historyYesterday
    else -> day.date.format(DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM).withLocale(Locale.forLanguageTag(s.tag)))
}

/**
 * One card: a cover in the chat's colour with the progress under it, the title and the chat. A
 * click plays it, or ticks it while selecting (Shift extends the ticks from the last one).
 */
@Composable
private fun HistoryTile(
    index: Int,
    id: String,
    item: MediaItem,
    chatTitle: String,
    fraction: Float?,
    selection: GridSelection?,
    modifier: Modifier = Modifier,
    onRemove: (() -> Unit)? = null,
    onOpen: () -> Unit,
) {
    val s = LocalStrings.current
    val selecting = selection?.active == true
    // Updated on every pointer event, so when the click fires it holds the Shift state of the
    // latest event.
    val shift = remember { mutableStateOf(false) }
    Column(
        modifier.clip(MaterialTheme.shapes.medium)
            .pointerInput(Unit) {
                // The events are only read, never consumed, so clickable still gets the press.
                awaitPointerEventScope { while (true) shift.value = awaitPointerEvent().keyboardModifiers.isShiftPressed }
            }
            .clickable {
                // When not selecting, a click opens the card. While selecting, Shift extends the
                // range up to this index and a plain click toggles just this card.
                when {
                    !selecting -> onOpen()
                    shift.value -> selection?.extend(index)
                    else -> selection?.toggle(index)
                }
            },
    ) {
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9).background(rememberCover(item, chatTitle))) {
            if (selecting) {
                // The tick box toggles by index, the same way a plain click does, while the ticked
                // state is read by id.
                TickBox(selection?.isSelected(id) == true, Modifier.align(Alignment.TopStart).padding(8.dp)) {
                    selection?.toggle(index)
                }
            }
            // The cross is hidden while selecting, so a click then only ticks. In this file only
            // WatchLaterTile passes an onRemove.
            if (onRemove != null && !selecting) {
                IconButton(onRemove, Modifier.align(Alignment.TopEnd)) { Icon(TmIcons.close, s.commonRemove, tint = Color.White) }
            }
            // The bar is drawn only when a watch point exists for this card.
            if (fraction != null) {
                LinearProgressIndicator({ fraction }, Modifier.fillMaxWidth().height(3.dp).align(Alignment.BottomStart), color = Tone.accent)
            }
        }
        Text(continueCardTitle(item, s), Modifier.padding(top = 6.dp), color = Tone.text, maxLines = 2, style = MaterialTheme.typography.bodyMedium)
        Text(chatTitle, color = Tone.muted, maxLines = 1, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * A Watch later card: a show opens its page ([onOpen]), a video plays; the cross removes it
 * ([onRemove]). It is cell [index] of the page's keyboard [nav].
 */
@Composable
internal fun WatchLaterTile(
    state: ShellState,
    record: WatchLaterRecord,
    fraction: Float?,
    nav: KeyboardNav,
    index: Int,
    onOpen: (Series) -> Unit,
    onRemove: () -> Unit,
) {
    val item = record.toMediaItem()
    // The selection comes from the composition local, so Watch later tiles tick the same way the
    // other tiles do.
    HistoryTile(index, record.id, item, record.chatTitle, fraction, LocalHistorySelection.current, Modifier.navCell(nav, index), onRemove) {
        val show = record.stubSeries()
        // A record that yields a stub show opens its page. Otherwise the video plays, with a
        // callback that moves keyboard focus back to this cell.
        if (show != null) onOpen(show) else state.play(item, record.chatTitle) { nav.focus(index) }
    }
}
