package com.telronix.ui.browse

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.vector.ImageVector
import com.telronix.data.DetailAction
import com.telronix.data.MediaItem
import com.telronix.data.MediaMapper
import com.telronix.data.PageQueries
import com.telronix.data.SeriesShelf
import com.telronix.data.Td
import com.telronix.data.WatchPoint
import com.telronix.data.orThrow
import com.telronix.desktop.ui.DetailRequest
import com.telronix.i18n.Messages
import com.telronix.ui.icons.TmIcons

/** One row of the detail pane's action list. [progress] fills the row while a download runs. */
data class DetailRow(
    val action: DetailAction,
    val label: String,
    val icon: ImageVector,
    val onClick: () -> Unit,
    val subtitle: String? = null,
    val progress: Float? = null,
)

/** The row for [action]: its words (where the viewer stopped, the chat to open, the room left) and icon. */
fun detailRow(
    action: DetailAction,
    strings: Messages,
    point: WatchPoint?,
    chatTitle: String,
    onClick: () -> Unit,
    freeSpace: String,
): DetailRow {
    val s = strings
    val (label, icon) = when (action) {
        DetailAction.Play -> s.commonPlay to TmIcons.play
        DetailAction.Resume -> s.detailResumeAt(clock(point?.positionMs ?: 0)) to TmIcons.play
        DetailAction.StartOver -> s.seriesStartOver to TmIcons.refresh
        DetailAction.Download -> s.detailDownload to TmIcons.download
        DetailAction.SaveToDownloads -> s.detailSaveToDownloads to TmIcons.download
        DetailAction.CancelDownload -> s.downloadsCancel to TmIcons.close
        DetailAction.InDownloads -> s.detailInDownloads to TmIcons.folderOpen
        DetailAction.OpenElsewhere -> s.detailOpenElsewhere to TmIcons.openExternal
        DetailAction.MarkWatched -> s.detailMarkWatched to TmIcons.check
        DetailAction.MarkUnwatched -> s.detailMarkUnwatched to TmIcons.visibilityOff
        DetailAction.AddWatchLater -> s.detailAddWatchLater to TmIcons.clock
        DetailAction.RemoveWatchLater -> s.homeRemoveLater to TmIcons.remove
        DetailAction.OpenChat -> s.detailOpenChat(chatTitle) to TmIcons.chats
        DetailAction.CommentVideos -> s.detailCommentsVideos to TmIcons.list
        DetailAction.CopyLink -> s.commonCopyLink to TmIcons.send
        DetailAction.Share -> s.detailShare to TmIcons.send
        DetailAction.SelectVideos -> s.detailSelectVideos to TmIcons.checklist
        DetailAction.ExportCopy -> s.keepExportFolder to TmIcons.folder
        DetailAction.RemoveFromHistory -> s.detailRemoveFromHistory to TmIcons.history
        DetailAction.RemoveDownload -> s.detailRemoveDownload to TmIcons.delete
        DetailAction.Rename -> s.gridRenameTitle to TmIcons.edit
        DetailAction.ChoosePoster -> s.posterChoose to TmIcons.image
        DetailAction.SplitCopy -> s.detailSplitCopy to TmIcons.episodes
        DetailAction.JoinCopies -> s.detailJoinCopies to TmIcons.episodes
        DetailAction.WrongMatch -> s.detailWrongMatch to TmIcons.warning
        DetailAction.UseMatch -> s.detailUseMatch to TmIcons.check
    }
    val subtitle = freeSpace.takeIf { action == DetailAction.Download && it.isNotBlank() }
    return DetailRow(action, label, icon, onClick, subtitle)
}

/** "1:02:03" or "4:05". */
fun clock(ms: Long): String {
    val sec = ms / 1000
    return if (sec >= 3600) "%d:%02d:%02d".format(sec / 3600, sec / 60 % 60, sec % 60) else "%d:%02d".format(sec / 60, sec % 60)
}

/** The details that closing the shown ones goes back to, for the pane's back row. */
val localDetailReturn = staticCompositionLocalOf<DetailRequest?> { null }

/**
 * Whether the focus already sits in the pane that [back] returns to. No layer of this shell moves
 * the focus into a detail for it, so the pane always asks for its first row itself.
 */
fun tookFocus(@Suppress("UNUSED_PARAMETER") back: DetailRequest?): Boolean = false

/** How many videos were posted in the comments under [item]'s post; 0 where it has none or can't say. */
@Composable
fun rememberCommentCount(item: MediaItem): Int {
    val count by produceState(0, item.id) {
        value = runCatching {
            Td.awaitAuthorizedSession().client.getMessageThreadHistory(item.chatId, item.messageId, 0, 0, 100).orThrow()
                .messages.filterNotNull().count { MediaMapper.fromMessage(it) != null }
        }.getOrDefault(0)
    }
    return count
}

/** The other videos of [item]'s title in its chat's listing, and its other copies. */
@Composable
fun rememberSameTitleOthers(item: MediaItem): List<MediaItem> = remember(item.id) {
    val key = MediaMapper.titleKey(SeriesShelf.filmTitle(item))
    (item.versions + PageQueries.cache.cached(item.chatId)?.items.orEmpty())
        .filter { it.id != item.id && MediaMapper.titleKey(SeriesShelf.filmTitle(it)) == key }
        .distinctBy { it.id }
}

/**
 * Videos asked to play from a place that holds no shell (a dialog's list): the shell's link host
 * collects [requests] and plays each one.
 */
object LinkRequests {
    private val flow = kotlinx.coroutines.flow.MutableSharedFlow<MediaItem>(extraBufferCapacity = 4)
    val requests: kotlinx.coroutines.flow.SharedFlow<MediaItem> = flow

    fun play(item: MediaItem) {
        flow.tryEmit(item)
    }
}
