package com.telronix.ui.browse

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telronix.data.ChatGate
import com.telronix.data.ChatSummary
import com.telronix.data.Failures
import com.telronix.data.Fuzzy
import com.telronix.data.GlobalSearch
import com.telronix.data.MediaItem
import com.telronix.data.MediaMapper
import com.telronix.data.ResultGroup
import com.telronix.data.SearchChatType
import com.telronix.data.SearchQuality
import com.telronix.data.SearchQuery
import com.telronix.data.SearchSort
import com.telronix.data.Td
import com.telronix.data.valueOrNull
import com.telronix.i18n.L
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** The palette's filters. Chat type and archived chats narrow Telegram's search; quality and size sift its answer. */
data class SearchFilters(
    val chatType: SearchChatType = SearchChatType.All,
    val quality: SearchQuality = SearchQuality.Any,
    val hideSmall: Boolean = false,
    val includeArchived: Boolean = false,
) {
    fun isDefault(): Boolean = this == SearchFilters()
}

/** A filter that hid [count] of the videos Telegram found. */
data class SearchHidden(val quality: SearchQuality?, val count: Int)

/** What the palette shows of a search across chats. */
data class GlobalSearchState(
    val query: SearchQuery = SearchQuery(""),
    /** Every title found, before the quality and size filters. */
    val groups: List<ResultGroup> = emptyList(),
    /** The titles shown: filtered and sorted. */
    val shown: List<ResultGroup> = emptyList(),
    val searching: Boolean = false,
    val loadingMore: Boolean = false,
    val endReached: Boolean = true,
    val error: String? = null,
    val offline: Boolean = false,
    /** Seconds Telegram asked to wait; 0 when it didn't. */
    val floodWait: Int = 0,
    /** The filters that hid everything found. */
    val hiddenBy: List<SearchHidden> = emptyList(),
    val filters: SearchFilters = SearchFilters(),
    val sort: SearchSort = SearchSort.BestMatch,
    /** The chats the results come from, by id. */
    val chats: Map<Long, ChatSummary> = emptyMap(),
) {
    val busy: Boolean get() = searching || loadingMore
}

/** Files under this size are "small" for the hide-small filter. */
private const val SMALL_BYTES = 100L * 1024 * 1024

/**
 * The search palette's search: Telegram's video search across the user's chats, with the videos
 * the app knows from history and downloads ([setAlsoKnown]) matched by title too. Typing settles
 * for a moment before Telegram is asked; [searchPeers] finds chats for the result cards' names.
 */
class GlobalSearchViewModel(private val searchPeers: suspend (String) -> List<ChatSummary>) : ViewModel() {
    private val _state = MutableStateFlow(GlobalSearchState())
    val state: StateFlow<GlobalSearchState> = _state.asStateFlow()

    /** Where [remember] keeps a query that led somewhere; the palette points it at the recent searches. */
    var keepQuery: (String) -> Unit = {}

    private var found: List<MediaItem> = emptyList()
    private var alsoKnown: List<MediaItem> = emptyList()
    private var next = ""
    private var searched: SearchQuery? = null
    private var job: Job? = null

    init {
        // The kids lock turned on or off while the palette's search lives: the shown results follow.
        viewModelScope.launch { ChatGate.browsing.collect { publish() } }
    }

    /** Searches for [text]; the same text again (Enter after typing) doesn't start over. */
    fun submit(text: String) {
        val query = SearchQuery(text)
        if (query == _state.value.query && (searched == query || job?.isActive == true)) return
        _state.update { it.copy(query = query) }
        run(settle = true)
    }

    fun retry() = run(settle = false)

    /** A search that failed while offline runs again once Telegram is back. */
    fun reconnected() {
        if (_state.value.error != null || _state.value.offline) retry()
    }

    /** The next page of results. */
    fun loadMore() {
        val now = _state.value
        if (now.busy || now.endReached || now.query.isEmpty()) return
        _state.update { it.copy(loadingMore = true) }
        job = viewModelScope.launch {
            runCatching { page(now.query, now.filters, next) }
                .onSuccess { page -> next = page.next; found = (found + page.items).distinctBy { it.id }; publish(loadingMore = false, end = page.next.isEmpty()) }
                .onFailure { fail(it) }
        }
    }

    fun setFilters(filters: SearchFilters) {
        val before = _state.value.filters
        _state.update { it.copy(filters = filters) }
        // Telegram filters by chat type and list itself; quality and size are sifted here.
        if (filters.chatType != before.chatType || filters.includeArchived != before.includeArchived) run(settle = false) else publish()
    }

    fun clearFilters() = setFilters(SearchFilters())

    fun setSort(sort: SearchSort) {
        _state.update { it.copy(sort = sort) }
        publish()
    }

    /** The videos of the user's history and downloads, matched by title as well. */
    fun setAlsoKnown(items: List<MediaItem>) {
        alsoKnown = items
        publish()
    }

    /** History or downloads changed: the shown results follow. */
    fun update() = publish()

    /** Keeps the query for the recent searches. */
    fun remember() {
        _state.value.query.text.trim().takeIf { it.isNotEmpty() }?.let { keepQuery(it) }
    }

    /** Whether [item] is still in its chat and the kids lock lets it be opened. */
    suspend fun check(item: MediaItem): Boolean = allowed(item.chatId) && runCatching { Td.refreshMedia(item.chatId, item.messageId) != null }.getOrDefault(false)

    private fun run(settle: Boolean) {
        job?.cancel()
        val query = _state.value.query
        found = emptyList()
        next = ""
        if (query.isEmpty()) {
            searched = query
            _state.update { it.copy(searching = false, loadingMore = false, error = null, offline = false, floodWait = 0) }
            publish()
            return
        }
        _state.update { it.copy(searching = true, loadingMore = false, error = null, offline = false, floodWait = 0) }
        publish(searching = true)
        job = viewModelScope.launch {
            if (settle) delay(SETTLE_MS)
            searched = query
            runCatching { page(query, _state.value.filters, "") }
                .onSuccess { page -> next = page.next; found = page.items; publish(searching = false, end = page.next.isEmpty()) }
                .onFailure { fail(it) }
            val peers = runCatching { searchPeers(query.server) }.getOrDefault(emptyList())
            if (peers.isNotEmpty()) _state.update { it.copy(chats = it.chats + peers.associateBy(ChatSummary::id)) }
        }
    }

    private suspend fun page(query: SearchQuery, filters: SearchFilters, offset: String): GlobalSearch.Page =
        GlobalSearch.videos(query, filters.chatType, includeArchived = filters.includeArchived, offset = offset)

    private fun fail(error: Throwable) {
        // A search cancelled for a newer one (Retry, a new query) has failed at nothing.
        if (error is CancellationException) return
        val raw = error.message.orEmpty()
        val wait = Regex("""(?:FLOOD_WAIT_|retry after )(\d+)""").find(raw)?.groupValues?.get(1)?.toIntOrNull() ?: 0
        _state.update {
            it.copy(searching = false, loadingMore = false, error = Failures.humanise(error), offline = !Td.connected.value, floodWait = wait)
        }
    }

    /** Recomputes the shown titles from what was found and the filters, and names their chats. The kids lock keeps out other chats' videos. */
    private fun publish(searching: Boolean? = null, loadingMore: Boolean? = null, end: Boolean? = null) {
        val now = _state.value
        val known = alsoKnown.filter { now.query.text.isNotBlank() && Fuzzy.score(it.title, now.query.server) >= 40 }
        val all = (found + known).distinctBy { it.id }.filter { allowed(it.chatId) }
        val filters = now.filters
        val quality = all.filter { filters.quality.admits(it) }
        val kept = quality.filter { !filters.hideSmall || it.sizeBytes >= SMALL_BYTES }
        val groups = ResultGroup.of(all)
        val shown = ResultGroup.of(kept).let { list ->
            when (now.sort) {
                SearchSort.BestMatch -> list
                SearchSort.Newest -> list.sortedByDescending { it.lead.date }
                SearchSort.Largest -> list.sortedByDescending { it.lead.sizeBytes }
                SearchSort.Longest -> list.sortedByDescending { it.lead.durationSec }
            }
        }
        val hidden = if (shown.isNotEmpty() || all.isEmpty()) emptyList() else listOfNotNull(
            (all.size - quality.size).takeIf { it > 0 }?.let { SearchHidden(filters.quality, it) },
            (quality.size - kept.size).takeIf { it > 0 }?.let { SearchHidden(null, it) },
        )
        _state.update {
            it.copy(
                groups = groups, shown = shown, hiddenBy = hidden,
                searching = searching ?: it.searching, loadingMore = loadingMore ?: it.loadingMore,
                endReached = end ?: it.endReached,
            )
        }
        val missing = all.map { it.chatId }.distinct().filter { it !in _state.value.chats }
        if (missing.isNotEmpty()) viewModelScope.launch { nameChats(missing) }
    }

    private suspend fun nameChats(ids: List<Long>) {
        val client = runCatching { Td.client }.getOrNull() ?: return
        val named = ids.mapNotNull { id -> client.getChat(id).valueOrNull?.let(ChatSummary::of) }
        _state.update { it.copy(chats = it.chats + named.associateBy(ChatSummary::id)) }
    }

    private companion object {
        const val SETTLE_MS = 350L
    }
}

/** The words for a filter that hid results. */
fun SearchHidden.message(@Suppress("UNUSED_PARAMETER") ui: GlobalSearchState): String =
    if (quality != null) L.searchHiddenByQuality(count, quality.label) else L.searchHiddenBySize(count)

/** The palette's note about the search itself: offline, waiting on Telegram, or failed; null when it went fine. */
fun searchStatus(ui: GlobalSearchState): String? = when {
    ui.offline -> L.searchOffline
    ui.floodWait > 0 -> L.searchWait(ui.floodWait)
    else -> ui.error
}

/** The chat-type chip's words. */
fun SearchChatType.getLabel(): String = when (this) {
    SearchChatType.All -> L.searchChatTypeAll
    SearchChatType.Channels -> L.searchChatTypeChannels
    SearchChatType.Groups -> L.searchChatTypeGroups
    SearchChatType.Private -> L.searchChatTypePrivate
}

fun SearchQuality.getLabel(): String = label

/** [chats] with the chat found by its @username leading, unless it is already among them. */
fun withUsernameChat(chats: List<ChatSummary>, byUsername: ChatSummary?): List<ChatSummary> =
    if (byUsername == null || chats.any { it.id == byUsername.id }) chats else listOf(byUsername) + chats

/** A t.me name or @name typed into the palette; null for any other text. */
internal fun usernameOf(text: String): String? =
    Regex("""^(?:@|(?:https?://)?t\.me/)([A-Za-z][A-Za-z0-9_]{3,31})/?$""").find(text.trim())?.groupValues?.get(1)

/** A t.me link to one message ("t.me/name/123", "t.me/c/123/456"); null for other text. */
internal fun messageLinkOf(text: String): String? =
    Regex("""^(?:https?://)?t\.me/(?:c/\d+|[A-Za-z][A-Za-z0-9_]{3,31})/\d+/?$""").find(text.trim())?.value
        ?.let { if (it.startsWith("http")) it else "https://$it" }

/** Whether the kids lock lets [chatId]'s videos be found. */
private fun allowed(chatId: Long): Boolean = ChatGate.browsing.value?.contains(chatId) != false

/** The public chat a typed @name or t.me name leads to, once Telegram found it. */
@Composable
fun rememberUsernameChat(text: String): ChatSummary? {
    val name = usernameOf(text)
    val chat by produceState<ChatSummary?>(null, name) {
        value = name?.let { runCatching { Td.client.searchPublicChat(it).valueOrNull?.let(ChatSummary::of) }.getOrNull() }
            ?.takeIf { allowed(it.id) }
    }
    return chat
}

/** A shortcut row for a typed link: the chat a name leads to ([chat]), or the video a message link points at ([url]). */
class LinkOffer(val label: String, val detail: String, val chat: ChatSummary? = null, val url: String? = null) {
    /** The video of the linked message; null when it has none, can't be read or the kids lock keeps its chat out. */
    suspend fun video(): MediaItem? = url?.let { link ->
        runCatching { Td.client.getMessageLinkInfo(link).valueOrNull?.message?.let(MediaMapper::fromMessage) }.getOrNull()
    }?.takeIf { allowed(it.chatId) }
}

/** The shortcut the palette offers for [text]: open the chat [direct] found by name, or the linked video. */
@Composable
fun rememberLinkOffer(text: String, direct: ChatSummary?): LinkOffer? = remember(text, direct) {
    when {
        direct != null -> LinkOffer(L.searchOpenUsername(usernameOf(text) ?: direct.title), direct.title, chat = direct)
        else -> messageLinkOf(text)?.let { LinkOffer(L.searchOpenPost, it, url = it) }
    }
}
