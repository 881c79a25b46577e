package com.telronix.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telronix.data.Bookmark
import com.telronix.data.DetailAction
import com.telronix.data.HistoryEdits
import com.telronix.data.HistoryUndo
import com.telronix.data.MediaItem
import com.telronix.data.PosterPick
import com.telronix.data.ResumeRecord
import com.telronix.data.SeriesShelf
import com.telronix.data.WatchPoint
import com.telronix.desktop.DesktopPaths
import com.telronix.i18n.Messages
import com.telronix.ui.browse.DetailRow
import com.telronix.ui.browse.LinkRequests
import com.telronix.ui.browse.PagedVideos
import com.telronix.ui.browse.VideoArt
import com.telronix.ui.browse.clock
import com.telronix.ui.browse.localDetailReturn
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.nav.BackHandler
import com.telronix.ui.online.OnlinePicture
import com.telronix.ui.online.TitleArt
import com.telronix.ui.online.rememberMatched
import com.telronix.ui.theme.Tone
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The raised surface colour the detail pane's sheets are painted with. */
internal val TmSurfaceHigh: Color get() = Tone.surfaceHigh

/** Where the app keeps its downloads, for the pane's free-space figure. */
internal object DesktopContext {
    val downloadsDir: File get() = DesktopPaths.downloadsDir
}

internal fun closeDetailPane(state: ShellState) = state.closeDetail()

internal fun setConfirmingRemove(flag: MutableState<Boolean>, value: Boolean) { flag.value = value }
internal fun setRenaming(flag: MutableState<Boolean>, value: Boolean) { flag.value = value }
internal fun setChoosingPoster(flag: MutableState<Boolean>, value: Boolean) { flag.value = value }
internal fun setCommentsOpen(flag: MutableState<Boolean>, value: Boolean) { flag.value = value }

/** Puts back what a "remove from history" took away. */
internal suspend fun restoreRemoval(state: ShellState, undo: HistoryUndo) = HistoryEdits.undo(state.settings, state.watched, undo)

/** Copies [file] into [folder] (never over a file already there) and says how it went. */
internal fun writeExportCopy(folder: File, file: File, s: Messages): String = exportWithReport(folder, file, s)

/** A video picked among a post's comments plays at once. */
internal fun commentClicked(comment: MediaItem) = LinkRequests.play(comment)

/** Saves [pick] as the poster of [item]'s work, and of [others] of the same title. */
internal fun applyPoster(scope: CoroutineScope, open: MutableState<Boolean>, state: ShellState, item: MediaItem, pick: PosterPick, others: List<MediaItem>) {
    open.value = false
    scope.launch { runCatching { state.settings.correct(com.telronix.data.VideoCorrections.filesOf(item) + others) { it.copy(pick = pick, wrongMatch = false) } } }
}

/** Drops the poster picked for [item]'s work, and a wrong-match mark with it. */
internal fun cancelPoster(scope: CoroutineScope, open: MutableState<Boolean>, state: ShellState, item: MediaItem) {
    open.value = false
    scope.launch { runCatching { state.settings.correct(com.telronix.data.VideoCorrections.filesOf(item)) { it.copy(pick = null, wrongMatch = false) } } }
}

/** Renames [item]'s work; a null title goes back to the one read from the file name. */
internal fun applyRename(scope: CoroutineScope, open: MutableState<Boolean>, state: ShellState, item: MediaItem, title: String?) {
    open.value = false
    scope.launch { runCatching { state.settings.correct(com.telronix.data.VideoCorrections.filesOf(item)) { it.copy(title = title?.trim()?.ifBlank { null }) } } }
}

/** Removes the download [record] after the user confirmed it, then closes the pane. */
internal fun confirmRemove(
    record: ResumeRecord?, scope: CoroutineScope, open: MutableState<Boolean>, toast: (String) -> Unit,
    state: ShellState, s: Messages, item: MediaItem,
) {
    open.value = false
    scope.launch { deleteDownloadAndClose(state, s, record, item, toast) }
}

/**
 * The pane's content: the picture, the title and facts, how far it was watched, the way back to
 * the details it opened over, the action [rows] (the first takes [detailFocus]) and the bookmarks.
 */
@Composable
internal fun detailContent(
    item: MediaItem,
    title: String,
    progress: WatchPoint?,
    watched: Boolean,
    rows: List<DetailRow>,
    state: ShellState,
    detailFocus: FocusRequester,
    request: DetailRequest,
    scope: CoroutineScope,
    keys: Map<String, WatchPoint>,
    bookmarks: List<Bookmark>,
) {
    val s = LocalStrings.current
    val back = localDetailReturn.current
    // What the title matched online: its backdrop heads the pane and its logo stands for the title.
    val meta = rememberMatched(item)?.info
    // Escape (and a remote's back) closes the pane before it reaches the page behind.
    BackHandler(enabled = state.detail != null) { state.closeDetail() }
    // The pane draws its own ground, so the scrim behind it does not show through.
    Column(Modifier.fillMaxSize().background(Tone.background).verticalScroll(rememberScrollState()).padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (back != null) TextButton(onClick = { state.closeDetail() }) { Text("← " + back.item.title, maxLines = 1, overflow = TextOverflow.Ellipsis) }
        Box(Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(12.dp))) {
            if (meta?.wideUrl != null) OnlinePicture(meta.wideUrl, Modifier.fillMaxSize()) else VideoArt(item, Modifier.fillMaxSize(), title)
            progress?.fraction?.takeIf { !watched }?.let { done ->
                Box(Modifier.align(Alignment.BottomStart).fillMaxWidth(done).height(4.dp).background(Tone.accent))
            }
        }
        TitleArt(meta, 320.dp, 96.dp) {
            Text(correctedTitle(item.chatId, item.messageId, SeriesShelf.tileTitle(item).ifBlank { item.title }), style = MaterialTheme.typography.headlineSmall, color = Tone.text)
        }
        Text(
            listOfNotNull(
                title.ifBlank { null },
                s.formatter.size(item.sizeBytes).takeIf { item.sizeBytes > 0 },
                item.durationSec.takeIf { it > 0 }?.let { clock(it * 1000L) },
                item.qualityTags.joinToString(" ").ifBlank { null },
                item.versions.size.takeIf { it > 1 }?.let(s::detailVersions),
                s.gridFilterWatched.takeIf { watched },
            ).joinToString(" · "),
            style = MaterialTheme.typography.bodyMedium, color = Tone.muted,
        )
        if (item.caption.isNotBlank()) Text(item.caption, style = MaterialTheme.typography.bodyMedium, color = Tone.text, maxLines = 6, overflow = TextOverflow.Ellipsis)
        // Rows are kept by their place after the play rows, so the focus stays on the action picked
        // when Resume and Start over turn into Play (a video marked as watched); the first play row stays
        // one row as it turns between Play and Resume.
        val playRows = rows.count { it.action in setOf(DetailAction.Play, DetailAction.Resume, DetailAction.StartOver) }
        rows.forEachIndexed { index, row ->
            key(if (index < playRows) index - 2 else index - playRows) { DetailActionRow(row, if (index == 0) Modifier.focusRequester(detailFocus) else Modifier) }
        }
        bookmarks.forEach { mark ->
            Text(
                listOf(s.detailBookmarkAt(clock(mark.positionMs)), mark.note).filter { it.isNotBlank() }.joinToString(" — "),
                style = MaterialTheme.typography.bodySmall, color = Tone.muted,
            )
        }
    }
}

/** One action of the pane: icon, words, and a bar while its download runs. */
@Composable
private fun DetailActionRow(row: DetailRow, modifier: Modifier) {
    Column(modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).clickable(onClick = row.onClick).padding(horizontal = 12.dp, vertical = 10.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(row.icon, null, Modifier.size(20.dp), tint = Tone.text)
            Column(Modifier.weight(1f)) {
                Text(row.label, color = Tone.text, style = MaterialTheme.typography.bodyLarge)
                row.subtitle?.let { Text(it, color = Tone.muted, style = MaterialTheme.typography.bodySmall) }
            }
        }
        row.progress?.let { LinearProgressIndicator(progress = { it }, modifier = Modifier.fillMaxWidth().padding(top = 6.dp), color = Tone.accent) }
    }
}

/**
 * A sheet listing [videos] page by page under [intro]; [emptyLabel] once they turn out to be none.
 * Picking one runs [onPick] and closes the sheet.
 */
@Composable
internal fun MoreVideosDialog(
    title: String,
    intro: String,
    videos: PagedVideos,
    emptyLabel: String,
    @Suppress("UNUSED_PARAMETER") recent: Boolean,
    onPick: (MediaItem) -> Unit,
    onDismiss: () -> Unit,
) {
    val s = LocalStrings.current
    val page by videos.state.collectAsState()
    DesktopSheet(onDismiss) {
        Text(title, style = MaterialTheme.typography.titleLarge, color = Tone.text)
        Text(if (!page.loading && page.items.isEmpty()) emptyLabel else intro, color = Tone.muted, modifier = Modifier.padding(vertical = 8.dp))
        LazyColumn(Modifier.heightIn(max = 420.dp)) {
            items(page.items, key = { it.id }) { video ->
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).clickable { onDismiss(); onPick(video) }.padding(8.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically,
                ) {
                    VideoArt(video, Modifier.size(96.dp, 54.dp).clip(RoundedCornerShape(6.dp)))
                    Text(video.title, Modifier.weight(1f), color = Tone.text, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
            item {
                when {
                    page.loading -> Loading(32.dp)
                    page.failure != null -> TextButton(onClick = videos::loadMore) { Text(s.commonRetry) }
                    page.more -> TextButton(onClick = videos::loadMore) { Text(s.commonMore) }
                }
            }
        }
        TextButton(onClick = onDismiss, modifier = Modifier.align(Alignment.End)) { Text(s.commonClose) }
    }
}
