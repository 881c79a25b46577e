package com.telronix.desktop.ui

import androidx.compose.foundation.background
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
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telronix.data.AddedChat
import com.telronix.data.AddedChats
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
import com.telronix.ui.components.EmptyArt
import com.telronix.ui.components.TmDropdownMenu
import com.telronix.ui.components.UiState
import com.telronix.ui.components.rememberToast
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.Tone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Minimum width of a chat card. */
internal val ChatCardMin = 340.dp

/** Gap between chat cards. */
internal val ChatCardGap = 12.dp

/** The side margin of a page's content; wider windows get more air. */
@Composable
fun pageMargin(): Dp = if (BigScreen.on) 48.dp else 24.dp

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
    // A chat just closed takes the focus back to the list.
    val requestFocus = remember { mutableStateOf(state.takeChatToRefocus() != null) }
    val section = if (favouritesOnly) BrowseSection.of(BrowseTab.Favorites) else state.chatSection
    RegisterRefresh(state) {
        val wait = model.refreshUnlessRateLimited()
        if (wait > 0) toast(s.chatsRefreshWait(wait))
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

/** A one-line search box, with its hint while empty; Down moves on to the results ([onDown]). */
@Composable
internal fun SearchField(
    value: String,
    onValueChange: (String) -> Unit,
    hint: String,
    focus: FocusRequester,
    modifier: Modifier = Modifier,
    onDown: () -> Unit = {},
) {
    Row(
        modifier.background(Tone.surface, CircleShape).padding(horizontal = 14.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(TmIcons.search, null, Modifier.size(18.dp), tint = Tone.muted)
        BasicTextField(
            value, onValueChange,
            Modifier.weight(1f).focusRequester(focus).onPreviewKeyEvent {
                (it.type == KeyEventType.KeyDown && it.key == Key.DirectionDown).also { down -> if (down) onDown() }
            },
            singleLine = true,
            textStyle = MaterialTheme.typography.bodyMedium.copy(color = Tone.text),
            cursorBrush = SolidColor(Tone.accent),
            decorationBox = { field ->
                Box {
                    if (value.isEmpty()) Text(hint, color = Tone.muted, style = MaterialTheme.typography.bodyMedium, maxLines = 1)
                    field()
                }
            },
        )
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

/** One chip of [this] row. */
@Composable
internal fun List<Choice>.ChoiceChipContent(choice: Choice) {
    FilterChip(
        selected = choice.selected,
        onClick = choice.onClick,
        label = { Text(choice.label) },
        leadingIcon = { Icon(choice.icon, null, Modifier.size(16.dp)) },
    )
}

/** A spinner of [size]. */
@Composable
internal fun Loading(size: Dp) {
    CircularProgressIndicator(Modifier.padding(16.dp).size(size / 2), color = Tone.accent, strokeWidth = 3.dp)
}

/** A note in place of an empty list, with one action ([actionLabel]) when there is something to do. */
@Composable
internal fun EmptyNote(icon: ImageVector, message: String, actionLabel: String?, onAction: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        EmptyArt(icon)
        Text(message, color = Tone.muted, style = MaterialTheme.typography.bodyLarge)
        if (actionLabel != null) OutlinedButton(onClick = onAction) { Text(actionLabel) }
    }
}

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
        with(ChatsKt) {
            chatListContent(surface, chats, groupHeadings, gridState, more, onLoadMore, nav, actions, paging, favourites, onOpen, onStar, listState)
        }
    }
}

/** Notes the titles of the chats loaded, for pages that only know a chat's id. */
internal suspend fun syncChats(state: ShellState, browse: BrowseData) = updateChatTitles(state, browse)

/** Puts the focus back on the list once it has rows, when the page asked for it. */
internal suspend fun refocusChats(nav: KeyboardNav, rows: List<ChatSummary>, requestFocus: MutableState<Boolean>) {
    if (!requestFocus.value || rows.isEmpty()) return
    requestFocus.value = false
    withFrameNanos { }
    nav.focus(0)
}

/** The row's hide action: the browsed chats become [rows] without [chat]. */
internal fun addRemote(state: ShellState, chat: ChatSummary, rows: List<AddedChat>) {
    AddedChats.choose(rows.filter { it.id != chat.id })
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

/** One item of a lazy list, drawn by index. */
internal interface LazyListItemContent {
    @Composable
    operator fun invoke(scope: LazyItemScope, itemIndex: Int)
}

/** One item of a lazy grid, drawn by index. */
internal interface LazyGridItemContent {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, itemIndex: Int)
}

/** The key of a lazy layout's item at an index. */
internal interface IndexedKeyedItemFactory {
    operator fun invoke(index: Int): Any
}

/** The content type of a lazy layout's item at an index. */
internal interface IndexedContentTypeFactory {
    operator fun invoke(index: Int): Any?
}

/** The span of a lazy grid's item at an index. */
internal interface LazyGridSpanFactory {
    operator fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan
}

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

/** The chat info panel's button for a public chat the user is not in: its link opens in Telegram. */
@Composable
internal fun OpenInTelegramButton(onClick: () -> Unit) {
    androidx.compose.material3.Button(onClick = onClick) {
        Icon(TmIcons.send, null, Modifier.size(18.dp))
        Text(LocalStrings.current.chatsInfoOpenInTelegram, Modifier.padding(start = 8.dp))
    }
}

/** Whether this is a Mac, read on each use. */
internal val CHATS_ON_MAC: Boolean
    get() = OsInfo.isMac

/**
 * Arrow-key focus over a list or grid of cells ([navCell]): the cell to focus next ([pending]) and
 * the focused one ([current]). Moves scroll the [surface] to the cell first.
 */
class KeyboardNav internal constructor(private val surface: NavSurface, private val scope: CoroutineScope) {
    var pending: Int? by mutableStateOf(null)
    var current by mutableIntStateOf(-1)

    /** Focuses cell [index], scrolling to it when it is out of view. */
    fun focus(index: Int) {
        if (index < 0) return
        scope.launch {
            if (!surface.isVisible(index)) surface.scrollTo(index)
            pending = index
        }
    }

    /** Moves the focus for an arrow, Home/End or page key; false for other keys or with no focused cell. */
    fun onKey(event: KeyEvent, count: Int): Boolean {
        if (event.type != KeyEventType.KeyDown || current < 0) return false
        val key = GridNav.keyFor(event.key, event.isCtrlPressed, event.isShiftPressed, event.isAltPressed, event.isMetaPressed) ?: return false
        val next = GridNav.move(current, key, surface.columns(), count, surface.visibleRows().coerceAtLeast(1))
        if (next >= 0 && next != current) focus(next)
        return next >= 0
    }
}

/** A [LazyGridState] as a nav surface, over the grid items [first] to [last] (inclusive). */
internal class GridSurface(private val grid: LazyGridState, private val first: () -> Int, private val last: () -> Int) : NavSurface {
    private fun item(index: Int) = (first() + index).takeIf { it <= last() }

    override fun columns(): Int = (grid.layoutInfo.visibleItemsInfo.maxOfOrNull { it.column } ?: 0) + 1
    override fun visibleRows(): Int = grid.layoutInfo.visibleItemsInfo.map { it.row }.distinct().size
    override fun isVisible(index: Int): Boolean {
        val info = grid.layoutInfo
        val m = info.visibleItemsInfo.firstOrNull { it.index == item(index) } ?: return false
        return m.offset.y >= info.viewportStartOffset && m.offset.y + m.size.height <= info.viewportEndOffset
    }
    override suspend fun scrollTo(index: Int) {
        item(index)?.let { grid.animateScrollToItem(it) }
    }
}
