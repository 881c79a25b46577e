/*
 * Renders the detail pane for one requested video and wires its actions to handlers and dialogs.
 * It collects watch progress, watched and watch-later sets, download history and active downloads.
 * From these it works out whether this or another copy is saved or downloading, and passes the
 * result to DetailActions through a DetailContext. Each action becomes a DetailRow whose click
 * goes to runDetailPane, along with four dialog flags; the flag that is set decides which dialog
 * shows below the content. Per-item state is remembered against item.id, so turning to another
 * item resets the dialogs, the focus requester and the content.
 */
package com.telronix.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import com.telronix.data.DetailAction
import com.telronix.data.DetailActions
import com.telronix.data.DetailContext
import com.telronix.data.DiskInfo
import com.telronix.data.OfflineDownloads
import com.telronix.data.SeriesShelf
import com.telronix.data.SettingsStore
import com.telronix.data.VideoCorrections
import com.telronix.platform.Background
import com.telronix.ui.browse.DetailRow
import com.telronix.ui.browse.PagedVideos
import com.telronix.ui.browse.detailRow
import com.telronix.ui.browse.localDetailReturn
import com.telronix.ui.browse.rememberCommentCount
import com.telronix.ui.browse.tookFocus
import com.telronix.ui.components.rememberActionToast
import com.telronix.ui.components.rememberToast
import com.telronix.ui.i18n.localStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.online.rememberMatched
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.withContext

@Composable
internal fun DetailPane(state: ShellState, request: DetailRequest) {
    val s = localStrings.current
    val scope = rememberCoroutineScope()
    val toast = rememberToast()
    val undoToast = rememberActionToast()
    val progress by state.settings.watchProgress.collectAsState(emptyMap())
    val watched by state.watched.watched.collectAsState(emptyMap())
    val watchLater by state.watched.watchLater.keys.collectAsState(emptySet())
    val history by state.settings.downloadHistory.collectAsState(emptyList())
    val downloads by OfflineDownloads.active.collectAsState()

    val item = request.item
    // The same key serves the progress lookup, the watched check and watch-later membership, so
    // all three follow this chat and message pair.
    val key = SettingsStore.progressKey(item.chatId, item.messageId)
    val point = progress[key]
    val isWatched = key in watched
    // The match is on chat and message ids, not on file id, so local is null unless this exact
    // message is in the download history.
    val local = history.firstOrNull { it.chatId == item.chatId && it.messageId == item.messageId }
    // Drops the item itself from its versions; with a single version the list is empty, so held is
    // false and coming depends only on this file.
    val otherCopies = item.versions.filter { it.id != item.id }
    // Also held when a different copy of this film was downloaded.
    val held = local == null && otherCopies
        .any { copy -> history.any { it.chatId == copy.chatId && it.messageId == copy.messageId } }
    // A copy of this title is downloading right now: this file or another version.
    val coming = downloads[item.fileId]?.takeIf { it.busy }
        ?: otherCopies.firstNotNullOfOrNull { downloads[it.fileId]?.takeIf { p -> p.busy } }
    // A blank request title falls back to the title the shell state holds for the chat.
    val title = request.chatTitle.ifBlank { state.chatTitleOf(item.chatId) }
    val chat = state.chatOf(item.chatId)
    // Free space for downloads, read off the UI thread once per item.
    val free by produceState(initialValue = 0L, key1 = item.id) {
        // free stays 0 until this read returns, and freeLabel is given that 0 in the meantime.
        value = withContext(Dispatchers.IO) { DiskInfo.freeBytesAt(DesktopContext.downloadsDir) }
    }

    // Remembered against item.id, so a new item gets a new requester and the focus effect targets
    // the rows now shown.
    val detailFocus = remember(item.id) { FocusRequester() }
    val back = state.detailReturn

    // Without a bookmarks store an empty flow is used, so the list stays empty instead of failing.
    val bookmarks by remember(item.chatId, item.messageId) {
        state.bookmarks?.bookmarks(item.chatId, item.messageId) ?: flowOf(emptyList())
    }.collectAsState(emptyList())

    // The corrections the user applied to this title, if any.
    val corrections by VideoCorrections.state.collectAsState()
    val correction = corrections[item.id]

    // What the shared matcher resolved for this file.
    val shownMatch = rememberMatched(item)?.info
    val matched = shownMatch != null
    val comments = rememberCommentCount(item)

    // These flags are remembered against item.id, so moving to another item closes any open
    // dialog. runDetailPane receives them and may set them to open a dialog.
    val confirmingRemove = remember(item.id) { mutableStateOf(false) }
    val renaming = remember(item.id) { mutableStateOf(false) }
    val choosingPoster = remember(item.id) { mutableStateOf(false) }
    val commentsOpen = remember(item.id) { mutableStateOf(false) }

    // Several flags are fixed to true here. positionMs falls back to 0 when no progress is stored,
    // and hasVariants needs at least two versions, the item included.
    val rows = DetailActions.of(
        DetailContext(
            copyAvailable = item.canBeSaved,
            positionMs = point?.positionMs ?: 0L,
            watched = isWatched,
            remembered = key in watchLater,
            savedLocally = local != null,
            heldElsewhere = held,
            onThisDevice = item.onDevice,
            downloading = coming != null,
            inDetail = request.selectThis != null,
            homeBrowsing = true,
            rowsAvailable = true,
            inOtherChat = request.outsideChat && chat != null,
            canGoToOtherChat = true,
            hasVariants = item.versions.size > 1,
            ownFilm = correction?.separate == true,
            matched = matched,
            wrongMatch = correction?.wrongMatch == true,
            comments = comments,
            hasRoom = true,
            corrections = true
        )
    )
        // Share is not offered in this pane.
        .filterNot { it == DetailAction.Share }

    // Background.scope, not the pane's own scope, is passed to the click handler and to the poster
    // and rename actions.
    val outlives = Background.scope

    // Each row first takes detailRow's defaults; the when below replaces only the fields it names.
    val actionRow: List<DetailRow> = rows.map { action ->
        val row = detailRow(
            action = action,
            strings = s,
            point = point,
            chatTitle = chat?.title ?: title,
            onClick = {
                runDetailPane(
                    action = action, record = local, state = state, item = item,
                    title = title, coming = coming, chat = chat, request = request,
                    confirmingRemove = confirmingRemove, renaming = renaming,
                    choosingPoster = choosingPoster, commentsOpen = commentsOpen, undoToast = undoToast,
                    outlives = outlives, s = s, toast = toast
                )
            },
            freeSpace = DiskInfo.freeLabel(free)
        )
        // CancelDownload shows 0 progress when nothing is downloading. For example, a busy copy at
        // fraction 0.4 gives a bar at 0.4.
        when (action) {
            // Keeping a copy exports it to a folder.
            DetailAction.ExportCopy -> row.copy(
                label = s.keepExportFolder,
                subtitle = s.keepExportFolderDetail,
                icon = TmIcons.folder
            )
            // Cancelling shows how far the download has come.
            DetailAction.CancelDownload -> row.copy(
                label = s.downloadsCancel,
                progress = coming?.fraction ?: 0f
            )
            else -> row
        }
    }

    // Whether a row holds the focus: one that leaves (Start over, once the video played to its end
    // is watched) takes the focus with it.
    var paneFocused by remember { mutableStateOf(false) }
    // hasFocus is true while any descendant holds focus. The flag is also a key of the focus
    // effect, so losing focus reruns that effect.
    Box(Modifier.fillMaxSize().onFocusChanged { paneFocused = it.hasFocus }) {
        // With several versions, switch to the copy that would play.
        LaunchedEffect(item.id) {
            // Only runs with at least two versions. If copyToPlay throws, the result becomes null
            // and the current item stays.
            if (item.versions.size > 1) {
                // Nothing happens when copyToPlay returns the item already shown, which avoids
                // turning to the same copy again.
                val other = runCatching { state.settings.copyToPlay(item) }.getOrNull()
                if (other != null && other.id != item.id) turnTo(state, request, other)
            }
        }

        // key(item.id) throws away the content's remembered state when the item changes, instead
        // of carrying it over.
        key(item.id) {
            // Gives the content the same return target that tookFocus checks below.
            CompositionLocalProvider(localDetailReturn provides back) {
            detailContent(
                item = item, title = title, progress = point, watched = isWatched, rows = actionRow,
                state = state, detailFocus = detailFocus, request = request,
                scope = scope, keys = progress, bookmarks = bookmarks
                )
            }
        }
    }

    // Unless the back stack already placed focus, ask for the first row's
    // focus over the next frames; again when no row holds it once the player or the palette is gone.
    LaunchedEffect(item.id, state.nowPlaying == null, paneFocused, state.paletteOpen) {
        // The effect gives up when the back stack has placed focus, a player is open, a row
        // already has focus or the palette is open.
        if (tookFocus(back) || state.nowPlaying != null || paneFocused || state.paletteOpen) return@LaunchedEffect
        // Tries once per frame for up to ten frames, because the rows may not be attached to the
        // requester yet.
        repeat(10) {
            withFrameNanos { }
            // A throwing requestFocus counts as a miss and the loop waits another frame. After ten
            // misses the effect ends without focus.
            if (runCatching { detailFocus.requestFocus() }.isSuccess) return@LaunchedEffect
        }
    }

    if (commentsOpen.value) {
        // Comments are paged like a media list.
        val commentScope = rememberCoroutineScope()
        // The pager is built once per item on commentScope. That scope belongs to this branch, so
        // closing the dialog cancels its work.
        val videos = remember(item.id) {
            PagedVideos.comments(commentScope, item.chatId, item.messageId)
        }
        // recent is false for comments, and the intro shows the same count that was passed to the
        // action rows.
        MoreVideosDialog(
            title = s.detailCommentsVideos,
            intro = s.detailCommentsCount(comments),
            videos = videos,
            emptyLabel = s.detailCommentsNone,
            recent = false,
            onPick = { comment ->
                commentClicked(comment)
            },
            onDismiss = { commentsOpen.value = false },
        )
    }

    // Picking and resetting both run on outlives and receive the flag, which leaves closing the
    // dialog to applyPoster or cancelPoster; dismissing just clears it.
    if (choosingPoster.value) {
        PosterPickerDialog(
            item = item, correction = correction, shown = shownMatch,
            onPick = { pick, language ->
                applyPoster(
                    outlives, choosingPoster, state, item, pick, language,
                )
            },
            onReset = {
                cancelPoster(
                    outlives, choosingPoster, state, item,
                )
            },
            onDismiss = {
                choosingPoster.value = false
            },
        )
    }

    if (renaming.value) {
        // Offers the corrected title, or else the film's title, as the default.
        val current = correction?.title ?: SeriesShelf.filmTitle(item)
        // The typed text goes to applyRename together with the renaming flag. Dismissing clears
        // the flag and applies nothing.
        RenameDialog(
            initial = current,
            onSave = { typed ->
                applyRename(
                    outlives, renaming, state, item, typed,
                )
            },
            onDismiss = { renaming.value = false },
        )
    }

    // confirmRemove receives the local record read in this composition, which may be null, and
    // runs on the pane's scope rather than on outlives.
    if (confirmingRemove.value) {
        ConfirmDialog(
            title = s.gridRemoveDownloadTitle, message = s.gridRemoveDownloadMessage(item.title),
            confirmLabel = s.commonRemove,
            onConfirm = {
                confirmRemove(
                    local, scope, confirmingRemove, toast, state, s, item,
                )
            },
            onDismiss = { confirmingRemove.value = false },
        )
    }
}
