package com.telronix.desktop.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telronix.data.BookmarkStore
import com.telronix.data.ChatSummary
import com.telronix.data.MediaItem
import com.telronix.data.OfflineDownloads
import com.telronix.data.SettingsStore
import com.telronix.data.Td
import com.telronix.data.valueOrNull
import com.telronix.data.WatchedStore
import com.telronix.desktop.os.OsInfo
import com.telronix.platform.Background
import com.telronix.ui.browse.AddChatsRequest
import com.telronix.ui.browse.BrowseSection
import com.telronix.ui.browse.BrowseTab
import com.telronix.ui.browse.ChatFilter
import com.telronix.ui.browse.ChatSort
import com.telronix.ui.browse.HistoryTab
import com.telronix.ui.browse.onChatsPage
import com.telronix.ui.nav.BackStack
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/** Poster width steps, smallest first. */
val POSTER_STEPS: List<Dp> = listOf(160.dp, 208.dp, 264.dp, 320.dp)

/**
 * Built once when the file loads and shared by every user of the Saved section.
 */
internal val SAVED: BrowseSection = BrowseSection.of(BrowseTab.Saved)

/** How the chats page lays out its chats: rows or a grid of cards. */
enum class BrowseView { List, Grid }

/**
 * The shell's state: where the viewer is (destination, open chat, player, detail pane, search
 * palette, popovers), the stores every page reads, and the window-wide keys. One instance lives
 * as long as the window; fields the UI reads are Compose state, so a change recomposes the pages
 * that read it.
 *
 * Back is not kept here: each layer registers a [com.telronix.ui.nav.BackHandler] on [backStack]
 * while it is shown (player over detail over chat over page), and Escape runs the newest one.
 */
class ShellState(
    val settings: SettingsStore,
    val watched: WatchedStore,
    /** Fetches what the pages queue through [OfflineDownloads]. */
    val downloads: OfflineDownloads.Runner,
    val bookmarks: BookmarkStore? = null,
) {
    val backStack = BackStack()

    /** The focus manager of the latest composition, for code that runs outside one. */
    var focusManager: FocusManager? = null
    val pageFocus = FocusRequester()
    val searchFocus = FocusRequester()
    val detailFocusRequester = FocusRequester()
    internal val tvBar = TvBarFocus()

    // Kept here rather than in the chats page, so the chat list keeps its scroll across visits.
    val chatListState = LazyListState()
    val chatGridState = LazyGridState()

    // ---- pages ----

    internal var destination by mutableStateOf(Destination.Home)
        private set

    /** The page under a modal (Downloads, Settings); the destination itself otherwise. */
    internal var pageDestination by mutableStateOf(Destination.Home)
        private set

    val modalOpen: Boolean get() = destination.isModal()

    /**
     * Shows [to]. A modal opens over the current page and keeps the open chat; a page replaces
     * the open chat. Either way the palette, the profile popover and the detail pane close, since
     * they would cover what was asked for.
     */
    internal fun go(to: Destination) {
        paletteOpen = false
        profileOpen = false
        closeAllDetails()
        if (!to.isModal()) {
            if (openChat != null) closeChat()
            pageDestination = to
        }
        destination = to
    }

    /** Back from a page: a modal returns to the page under it, any other page to Home. */
    fun backFromPage() {
        if (modalOpen) closeModal() else go(Destination.Home)
    }

    fun closeModal() {
        if (modalOpen) destination = pageDestination
    }

    /** The settings category asked for, which the Settings page opens on and then clears. */
    internal var settingsAsk: SettingsCategory? by mutableStateOf(null)

    internal fun openSettings(category: SettingsCategory) {
        settingsAsk = category
        go(Destination.Settings)
    }

    // ---- chats and history ----

    var chatSection: BrowseSection by mutableStateOf(BrowseSection.of(BrowseTab.Chats))
        private set
    var chatFilter by mutableStateOf(ChatFilter.All)
    var chatSort by mutableStateOf(ChatSort.Recent)
    var chatView by mutableStateOf(BrowseView.List)
    var historyTab by mutableStateOf(HistoryTab.Continue)
    var historySort by mutableStateOf(ChatSort.Recent)

    /** Opens the Chats page on [section]. */
    fun showChats(section: BrowseSection) {
        chatSection = section
        go(Destination.Chats)
    }

    /** Changes the chats page's section without going there. */
    fun pickChatSection(section: BrowseSection) {
        chatSection = section
    }

    fun showHistory(tab: HistoryTab) {
        historyTab = tab
        go(Destination.History)
    }

    /** The chat whose media grid is shown in place of the page, if any. */
    var openChat: ChatSummary? by mutableStateOf(null)
        private set

    // The chat just closed, so the chats page can put the focus back on its row.
    private var chatToRefocus: Long? = null

    fun openChat(chat: ChatSummary) {
        noteChatTitle(chat.id, chat.title)
        paletteOpen = false
        closeAllDetails()
        openChat = chat
    }

    fun closeChat() {
        openChat?.let { chatToRefocus = it.id }
        openChat = null
    }

    /** The chat to refocus on the chats page, handed out once. */
    fun takeChatToRefocus(): Long? = chatToRefocus.also { chatToRefocus = null }

    // Titles of the chats seen so far, for items that only carry a chat id.
    private val titles = mutableStateMapOf<Long, String>()
    private val chats = mutableStateMapOf<Long, ChatSummary>()

    fun noteChatTitle(chatId: Long, title: String) {
        if (title.isNotBlank() && titles[chatId] != title) titles[chatId] = title
    }

    fun noteChatTitles(list: List<ChatSummary>) {
        list.forEach { chat ->
            noteChatTitle(chat.id, chat.title)
            if (chats[chat.id] != chat) chats[chat.id] = chat
        }
    }

    /** The known title of [chatId]; blank while the chat hasn't been seen. */
    fun chatTitleOf(chatId: Long): String = titles[chatId].orEmpty()

    fun chatOf(chatId: Long): ChatSummary? = chats[chatId]

    // ---- player ----

    var nowPlaying: PlayRequest? by mutableStateOf(null)
        private set

    // Run when the player closes, to put the focus back on the card that started it.
    private var afterPlayer: (() -> Unit)? = null

    fun openPlayer(item: MediaItem, fromStart: Boolean) {
        profileOpen = false
        nowPlaying = PlayRequest(item, fromStart, chatTitleOf(item.chatId))
    }

    /**
     * A card's play action: plays [item], or opens its details first when the viewer asked for
     * details first. [refocus] runs when the player or the details close.
     */
    fun play(item: MediaItem, chatTitle: String, refocus: () -> Unit) {
        noteChatTitle(item.chatId, chatTitle)
        if (detailFirst) {
            openDetail(DetailRequest(item, chatTitle, onClosed = refocus))
        } else {
            afterPlayer = refocus
            openPlayer(item, false)
        }
    }

    fun closePlayer() {
        if (nowPlaying == null) return
        nowPlaying = null
    }

    /**
     * Puts the focus back on the card that started the player; false when none did. The shell runs
     * it once the player has left, as until then the player takes the focus back for its keys.
     */
    fun refocusAfterPlayer(): Boolean = afterPlayer?.also { afterPlayer = null }?.invoke() != null

    // ---- detail pane ----

    /** Details opened over details (an episode from a series, say); the last one is shown. */
    private val details = mutableStateListOf<DetailRequest>()

    val detail: DetailRequest? get() = details.lastOrNull()

    /** The details that closing the shown ones returns to. */
    val detailReturn: DetailRequest? get() = details.getOrNull(details.size - 2)

    var detailFirst by mutableStateOf(false)

    fun openDetail(request: DetailRequest) {
        noteChatTitle(request.item.chatId, request.chatTitle)
        details += request
    }

    /** Shows [request] in place of the shown details, without stacking. */
    fun turnDetail(request: DetailRequest) {
        if (details.isEmpty()) details += request else details[details.lastIndex] = request
    }

    fun closeDetail() {
        details.removeLastOrNull()?.onClosed?.invoke()
    }

    fun closeAllDetails() {
        while (details.isNotEmpty()) closeDetail()
    }

    /** A video that is gone from Telegram: it leaves the player, the detail pane and the history. */
    fun forgetVideo(chatId: Long, messageId: Long) {
        nowPlaying?.item?.let { if (it.chatId == chatId && it.messageId == messageId) closePlayer() }
        details.removeAll { it.item.chatId == chatId && it.item.messageId == messageId }
        val key = SettingsStore.progressKey(chatId, messageId)
        Background.scope.launch { settings.forgetProgress(chatId, messageId); watched.unmark(key); watched.watchLater.remove(setOf(key)) }
    }

    // ---- search ----

    var paletteOpen by mutableStateOf(false)
    var paletteQuery by mutableStateOf(TextFieldValue())

    /** Asks the open palette to run [paletteQuery] at once. */
    var paletteSubmit by mutableStateOf(false)

    /** Opens the search of the page on screen (a chat's search bar); set by that page. */
    var searchOpener: (() -> Unit)? = null

    /** The account's chats whose title matches [query], as Telegram finds them; empty when it can't be asked. */
    suspend fun searchPeers(query: String): List<ChatSummary> {
        if (query.isBlank()) return emptyList()
        val client = Td.client
        val ids = client.searchChatsOnServer(query, PEER_LIMIT).valueOrNull?.chatIds ?: return emptyList()
        return ids.toList().mapNotNull { client.getChat(it).valueOrNull }.map { ChatSummary.of(it) }
    }

    /** Runs [query] across every chat in the palette. */
    fun searchEverywhere(query: String) {
        paletteQuery = TextFieldValue(query, TextRange(query.length))
        paletteSubmit = true
        paletteOpen = true
    }

    // ---- overlays and flags ----

    var profileOpen by mutableStateOf(false)

    /** Setting it closes the profile popover (its rows set it before running their action). */
    var popupClose: Boolean
        get() = false
        set(close) {
            if (close) profileOpen = false
        }

    var updatePopup by mutableStateOf(false)

    // A function beside the property's own setter, for callers that take it as a reference.
    @JvmName("showUpdatePopup")
    fun setUpdatePopup(show: Boolean) {
        updatePopup = show
    }

    /** The PIN was entered for Settings in this session. */
    var settingsUnlocked by mutableStateOf(false)

    /** First-run setup, the chats gate or the tour covers the shell: the shell's keys stay off. */
    var shellCovered by mutableStateOf(false)
    var chooseChatsAllowed by mutableStateOf(true)

    /** Opens the chat picker, where the shell allows it; true when it asked for it. */
    fun chooseChats(): Boolean {
        if (!chooseChatsAllowed) return false
        AddChatsRequest.ask()
        return true
    }

    /** Held apart so the dev sequence can switch it as a state. */
    internal val fullscreenState = mutableStateOf(false)
    var fullscreen by fullscreenState
    var downloadsOpenFreeUp by mutableStateOf(false)
    var watchLaterPendingRemove: String? by mutableStateOf(null)
    val posterWidth: Dp = POSTER_STEPS[1]

    /** The refresh of the page on screen (F5, Ctrl+R); the page registers it while shown. */
    var refreshAction: (() -> Unit)? = null

    fun registerRefresh(action: () -> Unit) {
        refreshAction = action
    }

    fun unregisterRefresh(action: () -> Unit) {
        if (refreshAction === action) refreshAction = null
    }

    /** Setup is over: stored at once, off the UI thread; failures are ignored. */
    fun finishSetup() {
        Background.scope.launch { ShellMarkSetupDone(this@ShellState)(this) }
    }

    private val noticeFlow = MutableSharedFlow<String>(extraBufferCapacity = 8)

    /** Short messages for the viewer, shown as toasts by Browse. */
    val notices: Flow<String> = noticeFlow.asSharedFlow()

    fun notice(text: String) {
        noticeFlow.tryEmit(text)
    }

    /**
     * Puts the focus back on [target]; when it is gone (a card that left its row), on TV into the page,
     * so the arrows work again.
     */
    fun focusBack(target: FocusRequester) {
        if (!target.requestFocus(FocusDirection.Enter) && BigScreen.on && detail == null) focusPage()
    }

    /** Moves the focus into the page; false when the page has no focus target yet. */
    fun focusPage(): Boolean = runCatching { pageFocus.requestFocus() }.isSuccess

    // ---- keys ----

    /**
     * The window's shortcuts, seen before the focused control so they work while typing:
     * Ctrl/⌘+1 Home, +2 Chats, +K search, +, Settings, +F search in the chat, +Shift+A choose
     * chats, +R or F5 refresh, F11 fullscreen. Left to the player while one plays, and off while
     * setup covers the shell.
     */
    fun onPreviewKey(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown || nowPlaying != null || shellCovered) return false
        val command = if (OsInfo.isMac) event.isMetaPressed else event.isCtrlPressed
        if (!command) {
            return when (event.key) {
                Key.F5 -> refresh()
                Key.F11 -> { fullscreen = !fullscreen; true }
                else -> false
            }
        }
        if (event.isAltPressed) return false
        if (event.isShiftPressed) return event.key == Key.A && chooseChats()
        when (event.key) {
            Key.One, Key.NumPad1 -> go(Destination.Home)
            Key.Two, Key.NumPad2 -> showChats(if (chatSection.onChatsPage) chatSection else BrowseSection.of(BrowseTab.Chats))
            Key.K -> paletteOpen = !paletteOpen
            Key.Comma -> go(Destination.Settings)
            Key.F -> return searchOpener?.let { it(); true } ?: focusSearch()
            Key.R -> return refresh()
            else -> return false
        }
        return true
    }

    /**
     * Keys the focused control left: Escape and a remote's back go back, its home goes Home; none
     * reaches the pages under setup, the chats gate or the tour.
     */
    fun onKey(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown) return false
        if (event.key == Key.Escape) return !shellCovered && backStack.back()
        return when (remoteKeyOf(event)) {
            RemoteKey.Back -> !shellCovered && backStack.back()
            RemoteKey.Home -> if (shellCovered || nowPlaying != null) false else { go(Destination.Home); true }
            else -> false
        }
    }

    private companion object {
        const val PEER_LIMIT = 50
    }

    private fun refresh(): Boolean = refreshAction?.let { it(); true } ?: false

    private fun focusSearch(): Boolean = runCatching { searchFocus.requestFocus() }.isSuccess
}
