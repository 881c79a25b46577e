package com.telronix.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import com.telronix.data.MediaItem
import com.telronix.data.NewEpisode
import com.telronix.data.Series
import com.telronix.data.WatchLaterRecord
import com.telronix.ui.i18n.LocalStrings

/**
 * Removal only marks the record's key as pending; nothing is deleted here.
 */
@Composable
internal fun LaterCell(
    state: ShellState,
    record: WatchLaterRecord,
    art: Map<String, MediaItem>,
    onLaterArtWanted: (WatchLaterRecord) -> Unit,
    onOpenShow: (Series) -> Unit = {},
) {
    // Ask for this record's artwork once per record key.
    LaunchedEffect(record.key) { onLaterArtWanted(record) }
    // Note the record's chat title for its chat.
    LaunchedEffect(record.key) { state.noteChatTitle(record.chatId, record.chatTitle) }

    // Enriched artwork when there is some, else an item built from the record itself.
    val item = art[record.key] ?: remember(record) { record.toMediaItem() }
    // A record with a series identity stands up as a show card.
    val show = remember(record) { record.stubSeries() }
    // Records without a series identity fall back to a reel, where delete sets the same
    // pending-remove key as the poster menu's remove action.
    if (show != null) {
        // Each menu action closes the menu before acting. Progress and duration are off for these
        // cards, and the record's title is passed as the later reason.
        Poster(
            state,
            null,
            0,
            item,
            record.chatTitle,
            null,
            { exactDurationPill(item) },
            listOfNotNull(
                record.chatTitle.takeIf { it.isNotBlank() },
                LocalStrings.current.seriesShowLabel,
            ).joinToString("  ·  "),
            { close ->
                LaterMenu(
                    onOpenShow = { close(); onOpenShow(show) },
                    onRemove = { close(); state.watchLaterPendingRemove = record.key },
                )
            },
            laterReason = record.title,
            showProgress = false,
            showDuration = false,
            onClick = { onOpenShow(show) },
        )
    } else {
        OnHome {
            Reel(
                state = state,
                item = item,
                generation = 0,
                chatTitle = record.chatTitle,
                laterReason = record.title,
                lastChapter = null,
                exactLabel = exactDurationPill(null),
                onRequestDelete = { state.watchLaterPendingRemove = record.key },
                onOpenAbout = {},
            )
        }
    }
}

@Composable
internal fun NewEpisodeCell(
    state: ShellState,
    episode: NewEpisode,
    titles: Map<Long, String>,
) {
    val item = episode.item
    // A chat with no known title yields an empty string, so the card still renders without one.
    val chatTitle = titles[item.chatId].orEmpty()
    Poster(
        state,
        null,
        0,
        item,
        chatTitle,
        null,
        { exactDurationPill(item) },
        telegramFacts(chatTitle, item),
        badge = { NewBadge() },
        // Opening a clip and coming back must land on this card.
        onPlay = { refocus -> state.play(item, chatTitle, refocus) },
    )
}
