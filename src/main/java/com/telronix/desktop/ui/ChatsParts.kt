package com.telronix.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.key
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telronix.data.AddedChat
import com.telronix.data.AddedChats
import com.telronix.data.AddedChoice
import com.telronix.data.ChatSummary
import com.telronix.data.Td
import com.telronix.desktop.os.OsInfo
import com.telronix.ui.browse.BrowseData
import com.telronix.ui.browse.BrowseSection
import com.telronix.ui.browse.BrowseTab
import com.telronix.ui.browse.ChatListViewModel
import com.telronix.ui.browse.ChatPageChip
import com.telronix.ui.browse.ChatPaging
import com.telronix.ui.browse.chatPageChips
import com.telronix.ui.browse.isSelected
import com.telronix.ui.components.TmDropdownMenu
import com.telronix.ui.components.UiState
import com.telronix.ui.components.rememberToast
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.Tone

/**
 * The Chats and Favourites pages: the header with the chat search, the sort and the folder and
 * filter chips, then the chats of the shown section ([ChatsPage] below draws them).
 */
@Composable
fun ChatsPage(state: ShellState, model: ChatListViewModel, favouritesOnly: Boolean) {
    val s = LocalStrings.current
    val ui by model.state.collectAsState()
    val favourites = state.settings.favorites.collectAsState()
    val folders by Td.folders.collectAsState()
    val mainListPosition by Td.mainListPosition.collectAsState()
    // A fresh query on each switch between the two pages.
    val query = rememberSaveable(favouritesOnly) { mutableStateOf("") }
    val toast = rememberToast()
    val scope = rememberCoroutineScope()
    // Favourites scrolls on its own, so visiting it never moves the chat list kept in the shell.
    val listState = if (favouritesOnly) rememberLazyListState() else state.chatListState
    val gridState = if (favouritesOnly) rememberLazyGridState() else state.chatGridState
    val surface = remember(listState, gridState) {
        SwitchingSurface(ListSurface(listState), GridSurface(gridState, { 0 }, { Int.MAX_VALUE }))
    }
    val nav = rememberKeyboardNav(surface)
    // A chat just closed takes the focus back to its row in the list.
    val requestFocus = remember { mutableStateOf(state.takeChatToRefocus()) }
    val section = if (favouritesOnly) BrowseSection.of(BrowseTab.Favorites) else state.chatSection
    // F5 and Ctrl+R refresh the list while the page shows.
    DisposableEffect(state, model) {
        val refresh = {
            val wait = model.refreshUnlessRateLimited()
            if (wait > 0) toast(s.chatsRefreshWait(wait))
        }
        state.registerRefresh(refresh)
        onDispose { state.unregisterRefresh(refresh) }
    }
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(start = pageMargin(), end = pageMargin(), top = 20.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(section.label, Modifier.weight(1f), style = MaterialTheme.typography.headlineSmall, color = Tone.text)
            SearchField(query.value, { query.value = it }, s.chatsSearch, state.searchFocus, Modifier.widthIn(160.dp, 280.dp)) { nav.focus(0) }
        }
        if (!favouritesOnly) {
            val chips = remember(folders, mainListPosition) { chatPageChips(folders, mainListPosition) }
            val sort = state.chatSort
            val choices = buildList {
                if (section.isChats()) {
                    // A toggle, never shown as selected.
                    add(Choice("sort", sort.label, TmIcons.sort, false, s.browseSortBy(sort.label)) { state.chatSort = sort.toggled })
                }
                chips.forEach { chip ->
                    val picked = chip.isSelected(section, state.chatFilter)
                    add(when (chip) {
                        // A filter belongs to the chats tab, so picking one in a folder goes back there.
                        is ChatPageChip.Filter -> Choice(chip.filter.name, chip.label, chip.icon, picked) {
                            state.chatFilter = chip.filter
                            state.showChats(BrowseSection.of(BrowseTab.Chats))
                        }
                        is ChatPageChip.Folder -> Choice("folder-${chip.folder.id}", chip.label, chip.icon, picked) { state.showChats(chip.folder) }
                    })
                }
            }
            ChoiceChips(choices)
        }
        when (val shown = ui) {
            is UiState.Loading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Loading(48.dp) }
            is UiState.Error -> EmptyNote(TmIcons.warning, shown.message, s.commonTryAgain, model::retry)
            is UiState.Content -> ChatsPage(
                state, section, favouritesOnly, s, model, query, nav, scope, listState, gridState, surface, favourites, requestFocus, shown.value,
            )
        }
    }
}

/** A row of choice chips scrolling sideways, starting at the page margin. */
@Composable
fun ChoiceChips(choices: List<Choice>, inset: Dp = pageMargin()) {
    LazyRow(
        Modifier.fillMaxWidth().padding(bottom = 4.dp),
        contentPadding = PaddingValues(horizontal = inset),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) { choiceChipItems(choices) }
}

/** Chip keys must differ: "sort", the filter names and "folder-<id>" never collide. */
internal fun choiceChipKey(choice: Choice): Any = choice.key

/** One chip of [this] row, drawn by [ChoiceChipsItemContent]. */
context(item: LazyItemScope)
@Composable
internal fun List<Choice>.ChoiceChipContent(choice: Choice) = ChoiceChipsItemContent(this)(item, indexOf(choice))

/** The chip's spoken description, in place of its label. */
internal class ChoiceChipDescriptionSemantics(private val description: String) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(semantics: SemanticsPropertyReceiver) { semantics.contentDescription = description }
}

@Composable
internal fun ChoiceChipLabel(choice: Choice) = Text(choice.label)

@Composable
internal fun ChoiceChipIcon(choice: Choice, iconColor: Color) = Icon(choice.icon, null, Modifier.size(16.dp), tint = iconColor)

/** The chats of the shown page, as rows or as cards when two fit side by side. */
@Composable
internal fun ChatList(
    chats: List<ChatSummary>,
    favourites: Set<Long>,
    listState: LazyListState,
    nav: KeyboardNav,
    onOpen: (ChatSummary) -> Unit,
    onStar: (ChatSummary) -> Unit,
    actions: ChatRowActions,
    groupHeadings: Boolean,
    paging: ChatPaging,
    onLoadMore: () -> Unit,
    gridState: LazyGridState,
    surface: SwitchingSurface,
) {
    // More is asked for only while another page exists and none is loading or failed.
    val more = paging.more && !paging.loading && paging.failure == null
    BoxWithConstraints(Modifier.fillMaxSize()) {
        with(ChatListBody) {
            chatListContent(surface, chats, groupHeadings, gridState, more, onLoadMore, nav, actions, paging, favourites, onOpen, onStar, listState)
        }
    }
}

/** Notes the titles of the chats loaded, for pages that only know a chat's id. */
internal suspend fun syncChats(state: ShellState, browse: BrowseData) = updateChatTitles(state, browse)

/**
 * Puts the focus back on the list once it has rows, when the page asked for it: on the row of the
 * chat just closed, or the first row once that chat is no longer listed.
 */
internal suspend fun refocusChats(nav: KeyboardNav, rows: List<ChatSummary>, requestFocus: MutableState<Long?>) {
    val chat = requestFocus.value ?: return
    if (rows.isEmpty()) return
    requestFocus.value = null
    withFrameNanos { }
    nav.focus(rows.indexOfFirst { it.id == chat }.coerceAtLeast(0))
}

/** The row's hide action: the chosen chats (or, while every chat shows, [rows]) without [chat]. */
internal fun addRemote(state: ShellState, chat: ChatSummary, rows: List<AddedChat>) {
    val chosen = (AddedChats.choice.value as? AddedChoice.Some)?.chats ?: rows
    AddedChats.choose(chosen.filter { it.id != chat.id })
    state.notice(LocalStrings.current.chatsHidden(chat.title))
}

internal fun chatListGridContent(
    chats: List<ChatSummary>, paging: ChatPaging, favourites: Set<Long>, nav: KeyboardNav, onOpen: (ChatSummary) -> Unit,
    onStar: (ChatSummary) -> Unit, actions: ChatRowActions, footer: @Composable () -> Unit, scope: LazyGridScope,
) = scope.chatGridItems(chats, paging, favourites, nav, onOpen, onStar, actions, footer)

internal fun chatListListContent(
    chats: List<ChatSummary>, paging: ChatPaging, favourites: Set<Long>, nav: KeyboardNav, onOpen: (ChatSummary) -> Unit,
    onStar: (ChatSummary) -> Unit, actions: ChatRowActions, footer: @Composable () -> Unit, scope: LazyListScope,
) = scope.chatListItems(chats, paging, favourites, nav, onOpen, onStar, actions, footer)

internal suspend fun chatListGridScroller(grid: LazyGridState, index: Int) = grid.scrollToItem(index)

internal suspend fun chatListListScroller(list: LazyListState, index: Int) = list.scrollToItem(index)

@Composable
internal fun LazyItemScope.ChatListItem(
    chats: List<ChatSummary>, favourites: Set<Long>, nav: KeyboardNav, onOpen: (ChatSummary) -> Unit,
    onStar: (ChatSummary) -> Unit, actions: ChatRowActions, index: Int,
) = ListChatItem(chats, favourites, nav, onOpen, onStar, actions)(this, index)

@Composable
internal fun LazyGridItemScope.ChatGridItem(
    chats: List<ChatSummary>, favourites: Set<Long>, nav: KeyboardNav, onOpen: (ChatSummary) -> Unit,
    onStar: (ChatSummary) -> Unit, actions: ChatRowActions, index: Int,
) = GridChatItem(chats, favourites, nav, onOpen, onStar, actions)(this, index)

/** A chat row's menu: open, star, and hide where the page allows it. */
@Composable
internal fun ChatRowMenu(
    chat: ChatSummary,
    favourite: Boolean,
    expanded: Boolean,
    onDismiss: () -> Unit,
    onOpen: () -> Unit,
    onStar: () -> Unit,
    actions: ChatRowActions,
) {
    val s = LocalStrings.current
    TmDropdownMenu(expanded, onDismiss) { chatRowMenuItems(s, onOpen, favourite, onStar, actions, onDismiss, chat) }
}

/** A menu entry that closes the menu before it acts; [key] is the hint of its shortcut. */
@Composable
internal fun ColumnScope.chatRowMenuEntry(onDismiss: () -> Unit, label: String, key: String, icon: ImageVector, action: () -> Unit) {
    DropdownMenuItem(
        text = { chatRowMenuEntryLabel(label) },
        onClick = { onDismiss(); action() },
        leadingIcon = { chatRowMenuEntryIcon(icon) },
        trailingIcon = { chatRowMenuEntryText(key) },
    )
}

/** Whether this is a Mac, read on each use. */
internal val CHATS_ON_MAC: Boolean
    get() = OsInfo.isMac

