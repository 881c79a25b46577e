package com.telronix.desktop.ui

import androidx.compose.runtime.Composable
import com.telronix.data.HomeRow
import com.telronix.data.MediaItem
import com.telronix.data.MediaMapper
import com.telronix.data.Series
import com.telronix.data.ShelfEntry
import com.telronix.i18n.Messages
import com.telronix.ui.browse.homeRowTitle
import com.telronix.ui.browse.isLoaded as isRowLoaded

/**
 * Movies and series share the same poster flag, so one shelf lays out both kinds alike.
 */
@Composable
internal fun ShelfCell(
    state: ShellState,
    entry: ShelfEntry,
    poster: Boolean,
    chatTitle: (Long) -> String,
    onOpenSeries: (Series) -> Unit,
) = when (entry) {
    is ShelfEntry.Movie -> OnHome {
        // The facts line leaves out a blank chat title and a size of zero or less.
        MovieCard(state, entry.item, telegramFacts(chatTitle(entry.item.chatId), entry.item), poster)
    }

    is ShelfEntry.Show -> OnHome {
        SeriesPoster(
            entry.series,
            rememberSeriesWatch(state),
            onOpen = { onOpenSeries(entry.series) },
            poster = poster,
            state = state,
        )
    }
}

/** The chat title, first quality tag and size of [item], joined into one facts line. */
internal fun telegramFacts(chatTitle: String, item: MediaItem): String = listOfNotNull(
    if (chatTitle.isBlank()) null else chatTitle,
    item.qualityTags.firstOrNull(),
    item.sizeBytes.takeIf { it > 0 }?.let { MediaMapper.formatSize(it) },
).joinToString("  ·  ")

/** Whether the rows of this Home row have been loaded. */
internal fun HomeRow.isLoaded(): Boolean = isRowLoaded()

/** The localized "See all" heading of a Home row; a chat row without a title takes it from [titles]. */
internal fun HomeRow.title(s: Messages, titles: Map<Long, String>): String = when (this) {
    is HomeRow.Chat -> (if (title.isBlank()) copy(title = titles[chatId] ?: "") else this).homeRowTitle(s)
    else -> homeRowTitle(s)
}

/** The "N" (total known) / "N+" (floor per [totalAtLeast]) item count of a row, null when there are none. */
internal fun HomeRow.countLabel(s: Messages): String? {
    // NewEpisodes and Recent rows count the entries they already hold, while the other rows report
    // their own total.
    val n = when (this) {
        is HomeRow.Continue -> total
        is HomeRow.WatchLater -> total
        is HomeRow.Chat -> total
        is HomeRow.NewEpisodes -> episodes.size
        is HomeRow.Recent -> entries.size
    }
    // A zero or negative count gives null, so the row shows no count at all. When totalAtLeast is
    // set, the count is a floor and is labelled as "N+".
    return if (n <= 0) null else if (totalAtLeast) s.homeSeeAllCountAtLeast(n) else s.homeSeeAllCount(n)
}
