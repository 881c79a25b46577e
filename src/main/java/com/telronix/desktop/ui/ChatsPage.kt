/*
 * Shows the chat browsing page: it narrows the loaded chats by section, favourites, search text,
 * pill filter and sort, then draws either the chat list or an empty-state note. Chat syncing runs
 * as an effect keyed on the loaded chat list, and the filtered rows are cached against the same
 * inputs that filterChats reads. In the empty state, three separate when-chains pick the icon, the
 * message and the action label, and the click handler decides again from the stuck, search and
 * fallback cases. Row actions such as starring and hiding launch their suspend work on the
 * caller's scope.
 */
package com.telronix.desktop.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import com.telronix.data.AddedChat
import com.telronix.i18n.Messages
import com.telronix.ui.browse.BrowseData
import com.telronix.ui.browse.BrowseSection
import com.telronix.ui.browse.BrowseTab
import com.telronix.ui.browse.ChatFilter
import com.telronix.ui.browse.ChatListViewModel
import com.telronix.ui.browse.ChatSort
import com.telronix.ui.browse.FolderRead
import com.telronix.ui.browse.emptyTabIcon
import com.telronix.ui.browse.filterChats
import com.telronix.ui.icons.TmIcons
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ChatsPage(
    state: ShellState,
    section: BrowseSection,
    favouritesOnly: Boolean,
    messages: Messages,
    model: ChatListViewModel,
    searchQuery: MutableState<String>,
    chatNav: KeyboardNav,
    scope: CoroutineScope,
    listState: LazyListState,
    gridState: LazyGridState,
    surface: SwitchingSurface,
    favourites: State<Set<Long>>,
    requestFocus: MutableState<Long?>,
    browse: BrowseData,
) {
    // Runs again whenever the loaded chat list changes.
    val chats = browse.chats
    LaunchedEffect(chats) {
        syncChats(state, browse)
    }

    val filter = state.chatFilter
    val sort = state.chatSort
    val favouriteIds = favourites.value

    // The cache is keyed on favouriteIds, the snapshot read above, so changing the favourites set
    // recomputes the rows just as a new query, filter or sort does.
    val rows = remember(browse.chats, section, favouriteIds, searchQuery.value, filter, sort) {
        filterChats(browse.chats, section, favourites.value, searchQuery.value, filter, sort)
    }

    if (rows.isEmpty()) {
        val folderId = (section as? BrowseSection.Folder)?.id
        // Non-folder sections count as Loaded, and so does a folder that folderRead returns null
        // for. Only a folder reported as Loading or NotLoaded can change the note.
        val folder = if (folderId != null) browse.folderRead(folderId) ?: FolderRead.Loaded else FolderRead.Loaded
        // A folder whose chats never arrived looks exactly like a folder that is genuinely empty,
        // so the note has to say which of the two it is.
        val stuck = searchQuery.value.isBlank() && folder != FolderRead.Loaded
        EmptyNote(
            icon = when {
                // The star icon appears only with blank search text, because a favourites search
                // that finds nothing falls through to emptyTabIcon.
                favouritesOnly && searchQuery.value.isBlank() -> TmIcons.starOutline
                else -> emptyTabIcon(section, searchQuery.value, filter)
            },
            message = when {
                // Search text takes priority over folder state. For example, a NotLoaded folder
                // searched for "abc" shows the no-match message, not the not-loaded one.
                searchQuery.value.isNotBlank() -> messages.chatsNoMatch(searchQuery.value)
                folder == FolderRead.Loading -> messages.browseFolderLoading
                folder == FolderRead.NotLoaded -> messages.browseFolderNotLoaded
                favouritesOnly -> messages.chatsFavouritesEmpty
                section.isChats() && filter != ChatFilter.All -> messages.chatsSectionEmpty(filter.label)
                else -> messages.chatsSectionEmpty(section.label)
            },
            actionLabel = when {
                // A search that matches nothing can be widened to every chat.
                searchQuery.value.isNotBlank() -> messages.searchAllChats
                // Already loading, so there is nothing to offer yet.
                folder == FolderRead.Loading -> null
                // Only this case offers a retry. The click handler reaches model.retryFolders
                // through stuck, which also requires blank search text.
                folder == FolderRead.NotLoaded -> messages.commonTryAgain
                // A pill narrowing the list is emptying it — lead back out of it, onto all chats.
                section.isChats() && filter != ChatFilter.All -> messages.browseGoToChats
                favouritesOnly -> messages.browseGoToChats
                else -> null
            },
        ) {
            // The order here matters because stuck is checked before the query. Stuck already
            // implies blank search text, so the two branches never compete for the same state.
            when {
                stuck -> model.retryFolders()
                searchQuery.value.isNotBlank() -> state.searchEverywhere(searchQuery.value)
                else -> {
                    // The pill is reset along with the section. Otherwise the list would still be
                    // narrowed by the old filter after switching to Chats.
                    state.chatFilter = ChatFilter.All
                    state.showChats(BrowseSection.of(BrowseTab.Chats))
                }
            }
        }
    } else {
        // Hands keyboard focus to the list once it has rows.
        LaunchedEffect(Unit) { refocusChats(chatNav, rows, requestFocus) }

        // Group headings are shown only for name sorting.
        val grouped = sort == ChatSort.Name
        // Paging is collected as state, so the list recomposes as more pages arrive through
        // model.loadMore.
        val paging = model.paging.collectAsState().value
        ChatList(
            chats = rows,
            favourites = favourites.value,
            listState = listState,
            nav = chatNav,
            onOpen = state::openChat,
            onStar = { chat ->
                scope.launch { toggleChatFavorite(state, chat) }
            },
            actions = ChatRowActions(
                onHide = { chat ->
                    val rows = model.everything.value.map { AddedChat(it.id, it.title) }
                    scope.launch { addRemote(state, chat, rows) }
                },
            ),
            groupHeadings = grouped,
            paging = paging,
            onLoadMore = model::loadMore,
            gridState = gridState,
            surface = surface,
        )
    }
}
