/*
 * Supplies the home screen's cell content for the Continue Watching, Watch Later and shelf rows,
 * and turns wheel input over a strip into horizontal scrolling. Each artwork composable is wrapped
 * in OnHome, and each online artwork falls back to RecordArt for the same item. Detail openers
 * pass a refocus callback as onClosed, which runs when the detail closes. Watch Later menu actions
 * close the menu first and then act; removal runs on Background.scope.
 */
package com.telronix.desktop.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.isShiftPressed
import com.telronix.data.MediaItem
import com.telronix.data.NewEpisode
import com.telronix.data.ResumeRecord
import com.telronix.data.Series
import com.telronix.data.ShelfEntry
import com.telronix.data.WatchLaterRecord
import com.telronix.i18n.L
import com.telronix.platform.Background
import com.telronix.ui.browse.ContinueCardArt
import com.telronix.ui.online.OnlineArt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Continue Watching cell artwork.
@Composable
internal fun ContinueContent(
    record: ResumeRecord,
    item: MediaItem,
) = OnHome { ContinueCardArtContent(record, item) }

/**
 * Stretches ContinueCardArt to fill the whole cell.
 */
@Composable
private fun ContinueCardArtContent(record: ResumeRecord, item: MediaItem) =
    ContinueCardArt(record, item, Modifier.fillMaxSize())

/**
 * The refocus callback is passed as onClosed, so it runs when the detail closes.
 */
private fun openContinueDetail(
    state: ShellState,
    item: MediaItem,
    chatTitle: String,
    refocus: () -> Unit,
) = state.openDetail(DetailRequest(item, chatTitle, true, onClosed = refocus))

private fun ignoreSeries(series: Series) = Unit

// Watch Later cells: tile, artwork and context menu.
@Composable
private fun LaterTileContent(
    state: ShellState,
    item: MediaItem,
    record: WatchLaterRecord,
) = MediaTile(state, item, chatTitle = record.chatTitle, compact = true)

@Composable
private fun LaterRecordArtContent(item: MediaItem) = RecordArt(item)

/**
 * Online artwork fills the cell, with RecordArt of the same item as its fallback.
 */
@Composable
private fun LaterOnlineArtContent(item: MediaItem) =
    OnlineArt(item, Modifier.fillMaxSize(), fallback = { LaterRecordArtContent(item) })

@Composable
private fun LaterArtContent(item: MediaItem) = OnHome { LaterOnlineArtContent(item) }

@Composable
private fun LaterMenuContent(
    onOpenShow: (Series) -> Unit,
    show: Series,
    state: ShellState,
    record: WatchLaterRecord,
    close: () -> Unit,
) {
    // The click lambda is remembered, keyed on close, onOpenShow and show, so it is rebuilt only
    // when one of them changes.
    DropdownMenuItem(text = { Text(L.homeSeeShow) }, onClick = remember(close, onOpenShow, show) { { close(); onOpenShow(show) } })
    // Removal is launched on Background.scope rather than a composition scope. The trailing Unit
    // makes the lambda return Unit instead of the launched Job.
    DropdownMenuItem(
        text = { Text(L.homeRemoveLater) },
        onClick = remember(
            close,
            state,
            record
        ) { { close(); Background.scope.launch { runLaterRemoval(state, record) }; Unit } },
    )
}

// Shelf tiles
// -----------

@Composable
private fun NewEpisodeRecordArtContent(item: MediaItem) = RecordArt(item)

@Composable
private fun NewEpisodeOnlineArtContent(item: MediaItem) =
    OnlineArt(item, Modifier.fillMaxSize(), fallback = { NewEpisodeRecordArtContent(item) })

@Composable
private fun NewEpisodeArtContent(item: MediaItem) = OnHome { NewEpisodeOnlineArtContent(item) }

private fun openNewEpisodeDetail(
    state: ShellState,
    item: MediaItem,
    chatTitle: String,
    refocus: () -> Unit,
) = state.openDetail(DetailRequest(item, chatTitle, true, onClosed = refocus))

@Composable
private fun ShelfTileContent(
    state: ShellState,
    entry: ShelfEntry,
    chatTitle: (Long) -> String,
    poster: Boolean,
) {
    // Callers must pass only ShelfEntry.File, because any other subtype throws ClassCastException
    // here. After the cast, entry is smart-cast, so item is reachable.
    entry as ShelfEntry.File
    val item = entry.item
    MediaTile(state, item, chatTitle = chatTitle(item.chatId), compact = true, poster = poster)
}

// Turns a wheel event over the strip into a horizontal scroll of the strip and
// consumes it.
private fun AwaitPointerEventScope.stripPointerEvent(
    rtl: Boolean,
    scope: CoroutineScope,
    strip: LazyListState,
    event: PointerEvent,
) {
    // Only the first pointer change is read. An event with no changes is left unconsumed.
    val change = event.changes.firstOrNull() ?: return
    val delta = change.scrollDelta
    // Horizontal wheel delta, or the vertical one while Shift is held; mirrored for RTL.
    val raw = if (delta.x != 0f) delta.x else if (event.keyboardModifiers.isShiftPressed) delta.y else 0f
    // A vertical wheel without Shift returns here unconsumed, so other handlers can still react to
    // it.
    if (raw == 0f) return
    // For example, in RTL a raw delta of 3f becomes -3f.
    val horizontal = if (rtl) -raw else raw
    // The density comes from AwaitPointerEventScope.
    val px = wheelPixels(horizontal, density)
    // The scroll suspends, so it runs in scope instead of blocking pointer handling.
    scope.launch { scrollStripBy(strip, px) }
    // Every change is consumed so that enclosing scrollables do not also react.
    event.changes.forEach { it.consume() }
}
