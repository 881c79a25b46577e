/*
 * Turns search state into an ordered list of palette rows. A blank query gives recent searches,
 * recently used chats and every place to go to. Otherwise it gives matching chats, then video
 * results or a status explaining why there are none, then places whose labels fuzzily match. Rows
 * depend only on the arguments; Action rows hold callbacks into the view model or the caller.
 */
package com.telronix.desktop.ui

import com.telronix.data.AllChatsSearch
import com.telronix.data.ChatSummary
import com.telronix.data.Fuzzy
import com.telronix.data.GlobalSearch
import com.telronix.i18n.L
import com.telronix.ui.browse.GlobalSearchState
import com.telronix.ui.browse.GlobalSearchViewModel
import com.telronix.ui.browse.message
import com.telronix.ui.browse.searchStatus
import com.telronix.ui.browse.withUsernameChat
import com.telronix.ui.components.SlowAnswer

// Builds the rows of the search palette from the current search state.
internal fun buildRows(
    ui: GlobalSearchState,
    chats: List<ChatSummary>,
    favourites: Set<Long>,
    recents: List<String>,
    allChats: Boolean,
    search: GlobalSearchViewModel,
    byUsername: ChatSummary?,
    onSearchWord: (String) -> Unit,
    slow: Boolean = false,
): List<PaletteRow> {
    val s = L
    val query = ui.query
    return buildList {
        if (query.text.isBlank()) {
            if (recents.isNotEmpty()) {
                add(PaletteRow.Heading(s.browseRecentSearches))
                // Only the first eight recent searches are shown, in the order given.
                recents.take(8).forEach { add(PaletteRow.Recent(it)) }
            }
            val recent = GlobalSearch.recentChats(chats, favourites, RECENT_CHATS)
            if (recent.isNotEmpty()) {
                add(PaletteRow.Heading(s.searchChatsHeading))
                recent.forEach { add(PaletteRow.Chat(it)) }
            }
            add(PaletteRow.Heading(s.searchGoTo))
            Place.entries.forEach { add(PaletteRow.GoTo(it)) }
        } else {
            val chatMatches = withUsernameChat(
                GlobalSearch.localChats(chats, query.text, favourites),
                byUsername,
            )
            if (chatMatches.isNotEmpty()) {
                add(PaletteRow.Heading(s.searchChatsHeading))
                // Unless allChats is set, only three matches show; with five matches, three chat
                // rows appear plus a MoreChats row carrying 5.
                val shown = if (allChats) chatMatches else chatMatches.take(3)
                shown.forEach { add(PaletteRow.Chat(it)) }
                if (shown.size < chatMatches.size) add(PaletteRow.MoreChats(chatMatches.size))
            }

            val videos = ui.shown
            // The heading also appears while a search is running with no results yet, so the
            // skeleton rows below sit under it.
            if (videos.isNotEmpty() || ui.searching) {
                add(PaletteRow.Heading(s.searchVideosHeading))
            }
            // The status note is marked when there is an error or the app is offline.
            searchStatus(ui)?.let { add(PaletteRow.Note(it, ui.error != null || ui.offline)) }
            // The slow-answer note needs all three: the caller's slow flag, a running search and
            // no videos yet.
            if (slow && ui.searching && videos.isEmpty()) {
                add(PaletteRow.Note(SlowAnswer.MESSAGE, true))
            }
            when {
                videos.isNotEmpty() -> videos.forEach { add(PaletteRow.Video(it)) }
                ui.searching -> repeat(SKELETONS) { add(PaletteRow.Skeleton(it)) }
                // The empty-state notes and actions appear only when nothing is pending: not busy,
                // no error and no flood wait.
                !ui.busy && ui.error == null && ui.floodWait == 0 -> {
                    // Explain why nothing is shown: either a plain "no results" or the filters that hid results.
                    val hidden = ui.hiddenBy
                    if (hidden.isEmpty()) {
                        add(PaletteRow.Note(s.searchNone(query.text)))
                        add(PaletteRow.Note(s.searchNoneDetail))
                    } else {
                        hidden.forEach { add(PaletteRow.Note(it.message(ui))) }
                    }
                    if (!ui.filters.isDefault()) {
                        add(PaletteRow.Action(s.searchClearFilters) { search.clearFilters() })
                    }
                    // A search-for action is offered only when the server query yields a fallback
                    // word.
                    AllChatsSearch.fallbackQuery(query.server)?.let { word ->
                        add(PaletteRow.Action(s.searchSearchFor(word)) { onSearchWord(word) })
                    }
                }
            }
            // One more skeleton row shows while further results load below the videos.
            if (ui.loadingMore) add(PaletteRow.Skeleton(3))

            // A place is kept only if its label scores above zero against the query.
            val placeMatches = Place.entries.filter { Fuzzy.score(it.label, query.text) > 0 }
            if (placeMatches.isNotEmpty()) {
                add(PaletteRow.Heading(s.searchGoTo))
                placeMatches.forEach { add(PaletteRow.GoTo(it)) }
            }
        }
    }
}
