/*
 * Builds the desktop detail side pane for one media item, plus a general floating popup sheet.
 * DetailPane reads the item's resume record, bookmarks and watch progress and hands them to
 * WideDetailPanel inside DetailSidePane. Three remembered flags open the poster chooser, the
 * rename dialog and the remove confirmation over the pane. Poster, rename and watched edits run on
 * AppScope.appScope. Copying and resume removal use the composition's scope, so they are cancelled
 * if the pane leaves composition. DesktopSheet centres its content in a focusable popup whose
 * width and height are capped.
 */
package com.telronix.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.telronix.data.Bookmark
import com.telronix.data.MediaItem
import com.telronix.desktop.setWatched
import com.telronix.ui.browse.LinkRequests
import com.telronix.ui.browse.WideDetailPanel
import com.telronix.ui.theme.Floating
import com.telronix.ui.theme.FloatingTone
import com.telronix.ui.theme.floatingBorder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Details as a side pane, drawn with the shared `WideDetailPanel`.
 */
@Composable
private fun DetailPane(state: ShellState, request: DetailRequest) {
    val item = request.item
    val scope = rememberCoroutineScope()
    // Poster and rename edits run on the app scope, so closing the pane doesn't cancel them.
    val outlives: CoroutineScope = remember(scope) { AppScope.appScope }
    val s = LynqMessages.current
    val toast = rememberToast()
    // Read once per composition. The remove dialog uses this snapshot, not a fresh lookup.
    val record = state.resumeRecord(item)

    val bookmarks by rememberVodBookmarks(item)
    var confirmingRemove by remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf(false) }
    var choosingPoster by remember { mutableStateOf(false) }
    val progress by rememberWatchProgress(item)

    fun close() = state.closeDetail()

    val point = progress?.point
    // True only when a point exists. A finished flag with a null point, or null progress, yields
    // false.
    val finished = point != null && progress?.finished == true
    val rows = state.filteredViewing
    val title = progressGoalLabel(point, finished, includeMinutes = false, s)
    // Remembered with no keys, so the same requester survives recompositions and is handed to the
    // panel as its return focus.
    val first = remember { FocusRequester() }

    DetailSidePane(
        onChoosePoster = { choosingPoster = true },
        onRename = { renaming = true },
        onRemove = { confirmingRemove = true },
    ) {
        // The watched toggle reads the seen state at click time and writes its negation. If the
        // request's chat title is blank, it falls back to state.chatTitleOf(item.chatId).
        // runCatching discards any failure.
        WideDetailPanel(
            item,
            title,
            point,
            finished,
            rows,
            onClose = { close() },
            returnFocus = first,
            onOpenEpisode = remember(state, request) { { other: MediaItem -> state.show(other, request.returnFocus) } },
            bookmarks = bookmarks,
            // Jump to the bookmark's position.
            onJumpToBookmark = remember(item, state) { { mark: Bookmark -> state.play(item, mark.positionMillis) } },
            onCopy = remember(scope, state, request) {
                { copy: MediaItem ->
                    scope.launch {
                        state.copy(copy, request.returnFocus)
                    }
                    // launch returns a Job, so an explicit Unit makes the callback's result Unit.
                    Unit
                }
            },
            onToggleWatched = {
                val seen = progress?.isSeen(it) == true
                outlives.launch { runCatching { setWatched(state.watched, state.settings, item, request.chatTitle.ifBlank { state.chatTitleOf(item.chatId) }, !seen) } }
                Unit
            },
            pageMargin = titlePageMargin(),
        )
    }

    // Picking and resetting both hide the chooser before their app-scope work starts, so the
    // dialog never waits on it.
    if (choosingPoster) {
        PosterChooser(
            item,
            onPlay = { video -> LinkRequests.play(video) },
            onDismiss = { choosingPoster = false },
            onPick = { pick, others ->
                choosingPoster = false
                outlives.launch { state.choosePoster(item, pick, others) }
            },
            onReset = {
                choosingPoster = false
                outlives.launch { state.resetPoster(item) }
            },
        )
    }

    // Rename hides the dialog, starts the rename on the app scope and closes the whole pane at
    // once, without waiting for the rename to finish.
    if (renaming) {
        RenameDialog(
            item,
            onDismiss = { renaming = false },
            onRename = { title ->
                renaming = false
                outlives.launch { state.rename(item, title) }
                close()
            },
        )
    }

    if (confirmingRemove) {
        ConfirmRemoveDialog(
            item,
            onDismiss = { confirmingRemove = false },
            onConfirm = {
                confirmingRemove = false
                val kept = record
                scope.launch {
                    // The toast appears only after forgetResume returns. If the pane's scope is
                    // cancelled first, neither may complete.
                    state.forgetResume(kept)
                    toast(s.removedFromResume(item.title))
                }
            },
        )
    }
}

/**
 * Upper bound on sheet width. Narrower windows shrink the sheet to fit.
 */
private val SHEET_WIDTH: Dp = 960.dp

/** A floating centred sheet: at most [SHEET_WIDTH] wide and 85% of the available
 *  height, corners rounded, painted with the floating surface colours and border. */
@Composable
fun DesktopSheet(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // Focusable, so the popup takes keyboard input. Any dismiss request goes to onDismiss.
    Popup(onDismissRequest = onDismiss, properties = PopupProperties(focusable = true)) {
        BoxWithConstraints(
            Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center,
        ) {
            // The cap is 85% of the space the popup offers; for example, 800dp of height gives a
            // 680dp limit.
            val tall = maxHeight * 0.85f
            // widthIn comes before padding, so the 24dp margins fall inside the 960dp cap. Clip
            // comes before background, so the fill follows the rounded shape.
            Column(
                Modifier
                    .widthIn(max = SHEET_WIDTH)
                    .fillMaxWidth()
                    .padding(horizontal = 24.dp)
                    .heightIn(max = tall)
                    .clip(Floating.dialogShape)
                    .background(FloatingTone.sheet)
                    .border(floatingBorder(), Floating.dialogShape),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Content is laid out top-aligned and start-aligned inside the sheet.
                content()
            }
        }
    }
}
