/*
 * Builds the content for shelf rows and their headings in the desktop UI. shelfSections removes
 * duplicate entries, splits them into poster and video groups and pairs each group with its card
 * width. Each entry becomes a key with a composable that draws it. RowHeading draws one row's
 * title line with an optional link at the end.
 */
package com.telronix.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telronix.data.Series
import com.telronix.data.SeriesShelf
import com.telronix.data.ShelfEntry
import com.telronix.ui.i18n.localStrings

// Splits the entries into a poster shelf and a video shelf, each paired with its card width;
// empty shelves are left out.
internal fun shelfSections(
    state: ShellState,
    sizes: CardSizes,
    entries: List<ShelfEntry>,
    chatTitle: (Long) -> String,
    onOpenSeries: (Series) -> Unit,
): List<Pair<Dp, List<Pair<String, @Composable () -> Unit>>>> {
    // distinctBy keeps the first entry for each key, so keys a, b, a become a, b. partition keeps
    // the order and puts entries that SeriesShelf.isPoster accepts first.
    val (posters, videos) = entries.distinctBy { it.key }.partition { SeriesShelf.isPoster(it) }
    // The poster section always comes before the video section. The filter drops empty groups, so
    // if every entry is a poster the result holds one pair with sizes.poster.
    return listOf(
        sizes.poster to posters.map { entry ->
            entry.key to @Composable { posterEntryContent(state, entry, chatTitle, onOpenSeries) }
        },
        sizes.card to videos.map { entry ->
            entry.key to @Composable { videoEntryContent(state, entry, chatTitle, onOpenSeries) }
        },
    ).filter { it.second.isNotEmpty() }
}

/**
 * Row heading: the row title with an optional "See all" link at its end.
 */
@Composable
internal fun RowHeading(title: String, count: String?, side: Dp, onSeeAll: (() -> Unit)?) {
    val s = localStrings.current
    // The same side inset is used at both ends, and the row is at least 40dp high.
    Row(
        modifier = Modifier.fillMaxWidth().padding(start = side, end = side)
            .heightIn(min = 40.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // weight(1f) gives the title all the leftover width, which pushes the link to the end.
        // Long titles stay on one line and end with an ellipsis.
        Text(
            text = title,
            style = MaterialTheme.typography.titleLarge.copy(fontWeight = FontWeight.SemiBold),
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
            maxLines = 1,
            modifier = Modifier.weight(1f),
        )
        // The link is drawn only when onSeeAll is not null.
        onSeeAll?.let { click -> SeeAllLink(s.homeSeeAll, click) }
    }
}
