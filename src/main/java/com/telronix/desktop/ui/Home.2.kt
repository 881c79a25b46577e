/*
 * Shows one home row as a full page: a header with back and home buttons, then a paged grid of
 * that row's items fed by a RowFeed. The feed's state flow drives the grid, and the page asks the
 * feed for more items as the grid nears its end. When the row is a chat row and its chat is in the
 * given list, the header also offers a button that opens that chat.
 */
package com.telronix.desktop.ui

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telronix.data.ChatSummary
import com.telronix.data.HomeRow
import com.telronix.data.MediaItem
import com.telronix.data.ResumeRecord
import com.telronix.data.Series
import com.telronix.data.WatchLaterRecord
import com.telronix.ui.browse.RowFeed
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.nav.BackHandler

/**
 * Renders the full page for one row; every way out of the page, including Esc/Back, calls onBack.
 */
@Composable
private fun RowPage(
    state: ShellState,
    row: HomeRow,
    feed: RowFeed?,
    titles: Map<Long, String>,
    chats: List<ChatSummary>,
    art: Map<String, MediaItem>,
    onArtWanted: (ResumeRecord) -> Unit,
    onLaterArtWanted: (WatchLaterRecord) -> Unit,
    onOpenSeries: (Series) -> Unit,
    onBack: () -> Unit,
) {
    val s = LocalStrings.current
    // Esc/Back leaves this page.
    BackHandler(true) { onBack() }
    // The heading comes from the row itself, using the strings and the titles map passed in.
    val heading = row.title(s, titles)
    // Chat rows offer a shortcut that opens the chat itself.
    val more = (row as? HomeRow.Chat)?.let { chatRow ->
        chats.firstOrNull { it.id == chatRow.chatId }?.let { chat ->
            s.detailOpenChat(chatRow.title) to { state.openChat(chat) }
        }
    }
    Column(Modifier.fillMaxSize()) {
        // The back and home buttons both call onBack, so each returns to the previous screen.
        PageHeader(
            title = heading,
            countLabel = row.countLabel(s),
            actions = {
                IconTextButton(AppIcons.ChevronLeft, s.a11yBack, onBack)
                Spacer(Modifier.width(8.dp))
                IconTextButton(AppIcons.Home, s.a11yHome, onBack)
            },
            extra = {
                more?.let { (label, open) -> IconTextButton(AppIcons.Send, label, open) }
            },
        )
        val side = pageMargin()
        // A null feed gives a null state here, and every later use falls back to empty, false or
        // null values.
        val fed = feed?.state?.collectAsState()?.value
        // Keyed on feed and row, so a new row or feed instance makes the feed reshape again.
        LaunchedEffect(feed, row) { feed?.reshape(row) }
        BoxWithConstraints(Modifier.fillMaxSize()) {
            val s = LocalStrings.current
            val isChat = row is HomeRow.Chat
            // Column count comes from the available width and the UP_NEXT cell width, the same
            // rail the media cards use.
            val cols = colsFor(maxWidth, RowKinds.getValue(RowRail.UP_NEXT).cellW)
            when {
                // The empty state needs loaded rows that came back empty; while the feed is null
                // or still loading, the empty grid below shows instead.
                fed?.rows != null && fed.rows!!.all.isEmpty() -> EmptyState(
                    glyph = if (isChat) AppIcons.Send else AppIcons.Resume,
                    title = s.rowFullEmptyTitle,
                    description = if (isChat) s.rowFullEmptyBodyMedia else s.rowFullEmptyBody,
                    modifier = Modifier.fillMaxSize(),
                )
                else -> {
                    // Series items become series cards and media items become movie cards; any
                    // other item type draws nothing.
                    PagedMediaGrid(
                        items = fed?.all ?: emptyList(),
                        cols = cols,
                        hasMore = fed?.hasMore ?: false,
                        loadingMore = fed?.loadingMore ?: false,
                        onLoadMore = { feed?.loadMore() },
                        focusKey = feed?.key,
                        contentPadding = PaddingValues(horizontal = side, vertical = 16.dp),
                    ) { it, focusReq, onEnter ->
                        when (it) {
                            is Series -> SeriesCard(
                                witness = feed?.witness?.get(it.id),
                                series = it,
                                onClick = { onOpenSeries(it) },
                                focusRequester = focusReq,
                                onEnter = onEnter,
                                onArtWanted = onLaterArtWanted,
                            )
                            is MediaItem -> UnifiedCard(
                                item = it, art = art, row = RowRail.UP_NEXT,
                                onClick = { state.openMovie(it) },
                                focusRequester = focusReq,
                                onEnter = onEnter,
                                onArtWanted = onArtWanted,
                            )
                            else -> Unit
                        }
                    }
                }
            }
        }
    }
}
