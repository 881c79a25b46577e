package com.telronix.desktop.ui

import androidx.compose.runtime.MutableState
import com.telronix.data.ChatSummary
import com.telronix.data.ContentProtection
import com.telronix.data.DetailAction
import com.telronix.data.HistoryEdits
import com.telronix.data.MediaItem
import com.telronix.data.OfflineDownloads
import com.telronix.data.ResumeRecord
import com.telronix.data.Td
import com.telronix.data.VideoCorrections
import com.telronix.data.valueOrNull
import com.telronix.desktop.DesktopPaths
import com.telronix.desktop.setWatchLater
import com.telronix.desktop.setWatched
import com.telronix.desktop.os.FolderPicker
import com.telronix.desktop.os.OpenExternal
import com.telronix.i18n.Messages
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Carries out a detail action; background work runs on [outlives]. */
internal fun runDetailPane(
    record: ResumeRecord?,
    state: ShellState,
    item: MediaItem,
    title: String,
    coming: OfflineDownloads.Progress?,
    outlives: CoroutineScope,
    request: DetailRequest,
    chat: ChatSummary?,
    confirmingRemove: MutableState<Boolean>,
    renaming: MutableState<Boolean>,
    choosingPoster: MutableState<Boolean>,
    commentsOpen: MutableState<Boolean>,
    undoToast: (text: String, action: String, onUndo: () -> Unit) -> Unit,
    s: com.telronix.i18n.Messages,
    toast: (String) -> Unit,
    action: DetailAction,
) {
    // Removing a download asks for confirmation first, and only when there is a record.
    if (action == DetailAction.RemoveDownload) {
        // With no record this writes false, so the action neither confirms nor removes anything.
        setConfirmingRemove(confirmingRemove,record != null)
        return
    }
    // Rename opens its dialog without closing the detail pane.
    if (action == DetailAction.Rename) {
        setRenaming(renaming,true)
        return
    }
    // Same for choosing a poster: the pane stays open.
    if (action == DetailAction.ChoosePoster) {
        setChoosingPoster(choosingPoster,true)
        return
    }
    // Same for commenting on videos.
    if (action == DetailAction.CommentVideos) {
        setCommentsOpen(commentsOpen,true)
        return
    }
    when (action) {
        DetailAction.Download -> {
            OfflineDownloads.start(state.downloads, item, title)
        }
        DetailAction.SaveToDownloads -> OfflineDownloads.start(state.downloads, item, title)
        DetailAction.CancelDownload -> {
            // `coming` is this file's live download row; without one, fall
            // back to the item's own file id.
            OfflineDownloads.cancel(state.downloads, coming?.fileId ?: item.fileId)
        }
        DetailAction.Resume -> state.openPlayer(item, false)
        DetailAction.Play -> state.openPlayer(item, false)
        // StartOver differs from Resume and Play only by passing true.
        DetailAction.StartOver -> state.openPlayer(item, true)
        DetailAction.MarkWatched -> {
            // Fire and forget on the scope that outlives the pane.
            outlives.launch { runCatching { setWatched(state.watched, state.settings, item, title, true) } }
        }
        DetailAction.MarkUnwatched -> {
            outlives.launch { runCatching { setWatched(state.watched, state.settings, item, title, false) } }
        }
        DetailAction.RemoveFromHistory -> {
            // Offer an undo for whatever this removal changed.
            outlives.launch {
                val undo = runCatching {
                    HistoryEdits.removeVideo(state.settings, state.watched, item)
                }.getOrNull()
                // An empty undo means the removal changed nothing, so no toast is offered. A
                // failed removal is treated the same way.
                if (undo != null && !undo.isEmpty) {
                    undoToast(
                        s.browseRemovedFromHistory(1),
                        s.browseUndo,
                    ) { outlives.launch { restoreRemoval(state, undo) } }
                }
            }
        }
        DetailAction.AddWatchLater, DetailAction.RemoveWatchLater -> {
            val later = action == DetailAction.AddWatchLater
            outlives.launch {
                // A failed write is swallowed, and the toast still follows.
                runCatching { setWatchLater(state.watched, item, title, later) }
                val said = if (later) {
                    s.detailWatchLaterAdded(item.title)
                } else {
                    s.detailWatchLaterRemoved(item.title)
                }
                toast(said)
            }
        }
        else -> {
            // These actions keep the pane open while they work.
            val stayOpen = action == DetailAction.OpenElsewhere ||
                action == DetailAction.CopyLink ||
                action == DetailAction.ExportCopy
            // The pane closes before the inner branch runs, so OpenChat, InDownloads and
            // SelectVideos act after it is gone. Share ends up here too and does nothing beyond
            // closing.
            if (!stayOpen) closeDetailPane(state)
            when (action) {
                // Handled above, or nothing left to do here.
                DetailAction.Download, DetailAction.SaveToDownloads, DetailAction.CancelDownload, DetailAction.Resume,
                DetailAction.Play, DetailAction.StartOver, DetailAction.MarkWatched, DetailAction.MarkUnwatched,
                DetailAction.RemoveFromHistory, DetailAction.AddWatchLater, DetailAction.RemoveWatchLater,
                DetailAction.RemoveDownload, DetailAction.Share, DetailAction.Rename,
                DetailAction.CommentVideos, DetailAction.ChoosePoster -> {}
                DetailAction.InDownloads -> state.go(Destination.Downloads)
                DetailAction.SelectVideos -> request.selectThis?.invoke()
                // Hand the local file to the system's default app. Without a
                // recorded file on disk, only files the chat lets be saved.
                DetailAction.OpenElsewhere -> outlives.launch {
                    // Unlike ExportCopy, a recorded file still on disk skips the save check here. Only the
                    // chat-file fallback needs it.
                    if (record?.localPath?.let { File(it) }?.isFile != true &&
                        !Td.maySave(item.chatId, item.messageId)
                    ) {
                        toast(ContentProtection.NOT_SAVABLE)
                        return@launch
                    }
                    // A recorded path counts only if the file still exists on disk. Otherwise it
                    // falls through to the path Td reports.
                    val file = record?.localPath
                        ?.let { File(it) }?.takeIf { it.isFile }
                        ?: runCatching {
                            Td.localFilePath(
                                Td.currentFileId(item.chatId, item.messageId, item.fileId),
                            )
                        }.getOrNull()?.let { File(it) }
                    // A failed lookup or a missing path both end in the file-gone toast.
                    if (file == null) {
                        toast(s.downloadsFileGone)
                    } else {
                        OpenExternal.open(file)
                    }
                }
                // Copy the message's link to the clipboard.
                DetailAction.CopyLink -> outlives.launch {
                    val link = runCatching {
                        Td.client.getMessageLink(
                            item.chatId, item.messageId, 0, 0, "",
                            false, false,
                        ).valueOrNull?.link
                    }.getOrNull()
                    // A thrown error, a missing value and a blank link all end in the same toast.
                    if (link.isNullOrBlank()) {
                        toast(s.commonNoLinks)
                    } else {
                        Toolkit.getDefaultToolkit().systemClipboard
                            .setContents(StringSelection(link), null)
                        toast(s.commonLinkCopied)
                    }
                }
                // With no chat the pane has already closed and nothing opens.
                DetailAction.OpenChat -> chat?.let { state.openChat(it) }
                DetailAction.SplitCopy, DetailAction.JoinCopies -> {
                    val split = action == DetailAction.SplitCopy
                    // Corrects only this copy. The pane closes, so the write
                    // runs on the outliving scope.
                    outlives.launch {
                        // Only this item is corrected, while a wrong match is applied to every
                        // file from VideoCorrections.filesOf.
                        runCatching { state.settings.correct(listOf(item)) { it.copy(split) } }
                    }
                }
                DetailAction.WrongMatch, DetailAction.UseMatch -> {
                    val flag = action == DetailAction.WrongMatch
                    outlives.launch {
                        runCatching {
                            state.settings.correct(VideoCorrections.filesOf(item)) { it.withWrongMatch(flag) }
                        }
                    }
                }
                // Copy the downloaded file into a folder the user picks.
                DetailAction.ExportCopy -> outlives.launch {
                    // Export works only from a downloaded file, never from the chat's own copy.
                    val file = record?.localPath?.let(::File)?.takeIf { it.isFile }
                    if (file == null) {
                        toast(s.downloadsFileGone)
                        return@launch
                    }
                    // The save check runs even when a local file exists, so protected content is
                    // never exported.
                    if (!Td.maySave(item.chatId, item.messageId)) {
                        toast(ContentProtection.NOT_SAVABLE)
                        return@launch
                    }
                    val output = FolderPicker.pick(
                        s.keepExportFolder,
                        DesktopPaths.downloadsDir.parentFile,
                    ) ?: return@launch
                    toast(s.keepExporting(item.title))
                    // The copy runs on the IO dispatcher so the UI thread is not blocked.
                    // writeExportCopy returns the message to show.
                    val said = withContext(Dispatchers.IO) {
                        writeExportCopy(output, file, s)
                    }
                    toast(said)
                }
            }
        }
    }
}
