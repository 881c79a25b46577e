package com.telronix.ui.browse

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telronix.data.Account
import com.telronix.data.AddedChats
import com.telronix.data.AddedChoice
import com.telronix.data.ChatGate
import com.telronix.data.ChatKind
import com.telronix.data.ChatSummary
import com.telronix.data.ChatsGate
import com.telronix.data.Failures
import com.telronix.data.Fuzzy
import com.telronix.data.PageCache
import com.telronix.data.SettingsStore
import com.telronix.data.Td
import com.telronix.data.TdFolder
import com.telronix.data.orThrow
import com.telronix.ui.components.UiState
import com.telronix.ui.icons.TmIcons
import dev.g000sha256.tdl.dto.ChatListFolder
import java.util.Locale
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch

/** How far the chats of one Telegram folder have been read. */
enum class FolderRead { NotLoaded, Loading, Loaded }

/** Paging of the chat list: a page [loading], the last page's [failure], and whether [more] exist. */
data class ChatPaging(val loading: Boolean = false, val failure: String? = null, val more: Boolean = false)

/**
 * The chat list as the pages read it. [chats] are the chats the user browses; it also carries which
 * chats each folder holds, so a folder's rows change (and are recomputed) when its read finishes.
 */
class BrowseData(chats: List<ChatSummary>, members: Map<Int, Set<Long>> = emptyMap(), private val reads: Map<Int, FolderRead> = emptyMap()) {
    val chats: List<ChatSummary> = BrowseChats(chats, members)

    /** How far [folderId] was read; null for a folder the list has not met. */
    fun folderRead(folderId: Int): FolderRead? = reads[folderId]
}

/**
 * A chat list that knows the members of each folder. Two lists are equal only with the same
 * folders too, which is what makes a page's remembered rows follow a folder's read.
 */
internal class BrowseChats(private val list: List<ChatSummary>, val members: Map<Int, Set<Long>>) : List<ChatSummary> by list {
    override fun equals(other: Any?) = other is BrowseChats && list == other.list && members == other.members
    override fun hashCode() = list.hashCode() * 31 + members.hashCode()
}

/**
 * The rows a chats page shows for [section]: its chats that pass [filter] (on the chats tab) and
 * match [query], pinned first in Telegram's order, or by name.
 */
fun filterChats(
    chats: List<ChatSummary>,
    section: BrowseSection,
    favourites: Set<Long>,
    query: String,
    filter: ChatFilter,
    sort: ChatSort,
): List<ChatSummary> {
    val inSection: (ChatSummary) -> Boolean = when (section) {
        is BrowseSection.Folder -> { chat -> (chats as? BrowseChats)?.members?.get(section.id)?.contains(chat.id) == true }
        is BrowseSection.Tab -> when (section.tab) {
            BrowseTab.Chats, BrowseTab.History -> filter::admits
            BrowseTab.Saved -> { chat -> chat.kind == ChatKind.Saved }
            BrowseTab.Favorites -> { chat -> chat.id in favourites }
        }
    }
    val rows = chats.filter { inSection(it) && (query.isBlank() || Fuzzy.score(it.title, query) > 0) }
    return when (sort) {
        ChatSort.Name -> rows.sortedBy { it.title.lowercase(Locale.ROOT) }
        ChatSort.Recent -> rows.sortedWith(compareByDescending<ChatSummary> { it.isPinned }.thenByDescending { it.order })
    }
}

/** The picture of an empty chats page: what was searched, filtered, or the section's own. */
fun emptyTabIcon(section: BrowseSection, query: String, filter: ChatFilter): ImageVector = when {
    query.isNotBlank() -> TmIcons.search
    section is BrowseSection.Folder -> TmIcons.folderOpen
    section.isChats() && filter != ChatFilter.All -> TmIcons.filterHorizontal
    else -> (section as BrowseSection.Tab).tab.icon
}

/** A chip of the chats page: a [ChatFilter] of the chats tab, or a Telegram folder. */
sealed class ChatPageChip {
    abstract val label: String
    abstract val icon: ImageVector

    data class Filter(val filter: ChatFilter) : ChatPageChip() {
        override val label get() = filter.label
        override val icon get() = if (filter == ChatFilter.All) TmIcons.chats else TmIcons.filterHorizontal
    }

    data class Folder(val folder: BrowseSection.Folder) : ChatPageChip() {
        override val label get() = folder.title
        override val icon get() = TmIcons.folder
    }
}

/**
 * The chips in Telegram's order: the folders, with "all chats" where Telegram puts the main list
 * ([mainListPosition]), then the other filters.
 */
fun chatPageChips(folders: List<TdFolder>, mainListPosition: Int): List<ChatPageChip> {
    val chips = folders.map<TdFolder, ChatPageChip> { ChatPageChip.Folder(BrowseSection.Folder(it.id, it.title)) }.toMutableList()
    chips.add(mainListPosition.coerceIn(0, chips.size), ChatPageChip.Filter(ChatFilter.All))
    return chips + ChatFilter.entries.drop(1).map { ChatPageChip.Filter(it) }
}

/** A folder chip is on while its folder shows; a filter chip while the chats tab shows with it. */
fun ChatPageChip.isSelected(section: BrowseSection, filter: ChatFilter): Boolean = when (this) {
    is ChatPageChip.Folder -> section == folder
    is ChatPageChip.Filter -> section.isChats() && filter == this.filter
}

/** The fast scroller's labels for a list sorted by name. */
object ScrollLabels {
    /** The first letter or digit of [title], upper-cased; "#" for titles that start with neither. */
    fun letter(title: String): String =
        title.firstOrNull { it.isLetterOrDigit() }?.let { if (it.isDigit()) "#" else it.uppercase(Locale.ROOT) } ?: "#"
}

/**
 * The user's chats, for every page that lists them. The main list loads in pages of [PAGE]; Telegram
 * folders are read when they appear. While observed, TDLib's chat updates refresh it quietly.
 */
class ChatListViewModel(settings: SettingsStore, private val cache: PageCache) : ViewModel() {
    // The chosen chats are kept beside the settings, so a restart browses the same ones.
    init { AddedChats.keepIn(settings.dir) }

    private val _state = MutableStateFlow<UiState<BrowseData>>(UiState.Loading)
    val state: StateFlow<UiState<BrowseData>> = _state.asStateFlow()

    private val _everything = MutableStateFlow<List<ChatSummary>>(emptyList())
    /** Every chat of the main list, also those the user did not choose to browse. */
    val everything: StateFlow<List<ChatSummary>> = _everything.asStateFlow()

    private val _paging = MutableStateFlow(ChatPaging())
    val paging: StateFlow<ChatPaging> = _paging.asStateFlow()

    private val _account = MutableStateFlow(Account("", null, 0))
    /** The signed-in user, for the profile button. */
    val accountHeader: StateFlow<Account> = _account.asStateFlow()

    private var limit = PAGE
    private var loadedAt = 0L
    private var loadJob: Job? = null
    private var observer: Job? = null
    private val members = mutableMapOf<Int, Set<Long>>()
    private val reads = mutableMapOf<Int, FolderRead>()

    /** Loads the list (again); a list already shown stays up while it reloads. */
    fun load() {
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            if (_state.value !is UiState.Content) _state.value = UiState.Loading
            runCatching { cache.chats(limit) }
                .onSuccess { chats ->
                    loadedAt = System.currentTimeMillis()
                    _everything.value = chats
                    _paging.value = ChatPaging(more = chats.size >= limit)
                    publish()
                    runCatching { cache.account() }.onSuccess { _account.value = it }
                }
                .onFailure { e ->
                    if (e is CancellationException) throw e
                    val said = Failures.humanise(e)
                    _paging.value = _paging.value.copy(loading = false, failure = said)
                    if (_state.value !is UiState.Content) _state.value = UiState.Error(said)
                }
        }
    }

    fun retry() = load()

    /** Loads when nothing was loaded in the last minute. */
    fun refreshIfStale() {
        if (System.currentTimeMillis() - loadedAt > STALE_MS) load()
    }

    /**
     * A refresh the user asked for. Telegram throttles chat reads, so one within [COOLDOWN_MS] of the
     * last is skipped: the seconds to wait come back, or 0 when the refresh started.
     */
    fun refreshUnlessRateLimited(): Int {
        val left = COOLDOWN_MS - (System.currentTimeMillis() - loadedAt)
        if (left > 0) return ((left + 999) / 1000).toInt()
        load()
        return 0
    }

    /** The next page of the main list. */
    fun loadMore() {
        val now = _paging.value
        if (!now.more || now.loading) return
        limit += PAGE
        _paging.value = now.copy(loading = true, failure = null)
        load()
    }

    /** Reads again the folders whose read failed or never ran. */
    fun retryFolders() {
        reads.filterValues { it != FolderRead.Loaded }.keys.forEach(::readFolder)
    }

    /** Follows Telegram: the user's choice of chats, new folders and chat changes. */
    fun observeChats() {
        if (observer != null) return
        observer = viewModelScope.launch {
            launch { AddedChats.choice.collect { publish() } }
            launch { ChatGate.browsing.collect { publish() } }
            launch { Td.folders.collect { list -> list.filter { it.id !in reads }.forEach { readFolder(it.id) } } }
            @OptIn(FlowPreview::class)
            launch {
                val client = Td.awaitAuthorizedSession().client
                merge(client.newChatUpdates, client.chatTitleUpdates, client.chatPositionUpdates, client.chatReadInboxUpdates)
                    .debounce(UPDATE_QUIET_MS).collect { load() }
            }
        }
    }

    fun stopObservingChats() {
        observer?.cancel()
        observer = null
    }

    /** Forgets the list, so the next [load] starts over from the first page. */
    fun reset() {
        loadJob?.cancel()
        limit = PAGE
        loadedAt = 0L
        members.clear()
        reads.clear()
        _state.value = UiState.Loading
        _paging.value = ChatPaging()
    }

    /** The shell is leaving: nothing more is loaded or followed. */
    fun close() {
        stopObservingChats()
        loadJob?.cancel()
    }

    private fun readFolder(id: Int) {
        reads[id] = FolderRead.Loading
        publish()
        viewModelScope.launch {
            runCatching { Td.awaitAuthorizedSession().client.getChats(ChatListFolder(id), FOLDER_LIMIT).orThrow() }
                .onSuccess { found -> members[id] = found.chatIds.toSet(); reads[id] = FolderRead.Loaded }
                .onFailure { reads[id] = FolderRead.NotLoaded }
            publish()
        }
    }

    /** Shows the chats the user chose (all, until they choose), within the kids lock's set. */
    private fun publish() {
        if (loadedAt == 0L) return
        val all = ChatGate.browsing.value?.let { gate -> _everything.value.filter { it.id in gate } } ?: _everything.value
        val shown = when (val choice = AddedChats.choice.value) {
            AddedChoice.All -> all
            is AddedChoice.Some -> choice.chats.map { it.id }.toSet().let { ids -> all.filter { it.id in ids } }
        }
        _state.value = UiState.Content(BrowseData(shown, members.toMap(), reads.toMap()))
    }

    private companion object {
        const val PAGE = 100
        const val FOLDER_LIMIT = 500
        const val STALE_MS = 60_000L
        const val COOLDOWN_MS = 10_000L
        const val UPDATE_QUIET_MS = 1_500L
    }
}

/**
 * The gate over the shell at launch: it waits while the first chat list loads (not during first-run
 * setup, which covers the shell anyway), then lets the shell through.
 */
@Composable
fun rememberChatsGate(chats: ChatListViewModel, setupPending: Boolean): ChatsGate.Move {
    val ui by chats.state.collectAsState()
    return if (!setupPending && ui is UiState.Loading) ChatsGate.Move.Wait else ChatsGate.Move.Pass
}
