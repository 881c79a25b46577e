/*
 * Renders the search filter controls as one horizontally scrollable row and sends every change
 * back to the view model. Filters are read from ui.filters and submitted as a changed copy through
 * search.setFilters, while sort is read from ui.sort and written through search.setSort, so the
 * row keeps no state beyond its scroll position.
 */
package com.telronix.desktop.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telronix.data.SearchChatType
import com.telronix.data.SearchQuality
import com.telronix.data.SearchSort
import com.telronix.ui.browse.GlobalSearchState
import com.telronix.ui.browse.GlobalSearchViewModel
import com.telronix.ui.browse.getLabel
import com.telronix.ui.i18n.localStrings
import com.telronix.ui.icons.TmIcons

// Filter row of the search palette: chat type, quality, hide-small, archived and sort controls.
@Composable
internal fun FilterRow(ui: GlobalSearchState, search: GlobalSearchViewModel) {
    val s = localStrings.current
    // Each click handler copies this snapshot with one field changed, so the other filters keep
    // the values shown when the row was last composed.
    val f = ui.filters
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(start = 16.dp, end = 16.dp, bottom = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Chat-type scope, as native filter chips.
        SearchChatType.entries.forEach { type ->
            FilterChip(
                selected = f.chatType == type,
                onClick = { search.setFilters(f.copy(chatType = type)) },
                label = { Text(type.getLabel()) },
            )
        }
        // The spacer is itself a row item, so spacedBy adds 8dp on both sides and the chat-type
        // chips end up 8 + 4 + 8 = 20dp from the next control.
        Spacer(Modifier.width(4.dp))
        // Quality and sort as dropdown menus; hide-small and archived as toggle chips.
        MenuChip(f.quality.getLabel(), f.quality != SearchQuality.Any,
            SearchQuality.entries.map { q -> q.getLabel() to { search.setFilters(f.copy(quality = q)) } })
        // Like the archived chip below, this toggles by negating the current flag rather than
        // setting a fixed value.
        FilterChip(
            selected = f.hideSmall,
            onClick = { search.setFilters(f.copy(hideSmall = !f.hideSmall)) },
            label = { Text(s.globalSearch.hideSmall) },
        )
        FilterChip(
            selected = f.includeArchived,
            onClick = { search.setFilters(f.copy(includeArchived = !f.includeArchived)) },
            label = { Text(s.globalSearch.includeArchived) },
        )
        // The flag passed is true only when the sort differs from BestMatch, just as the quality
        // menu is flagged only when quality is not Any.
        MenuChip(ui.sort.getLabel(), ui.sort != SearchSort.BestMatch,
            SearchSort.entries.map { o -> o.getLabel() to { search.setSort(o) } }, icon = TmIcons.sort)
    }
}
