package com.telronix.ui.browse

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telronix.data.ChatGate
import com.telronix.data.ChatSummary
import com.telronix.data.HomeLayout
import com.telronix.data.HomeRow
import com.telronix.data.HomeRows
import com.telronix.data.MediaItem
import com.telronix.data.PageQueries
import com.telronix.data.ResumeRecord
import com.telronix.data.SeriesShelf
import com.telronix.data.ShelfEntry
import com.telronix.data.Td
import com.telronix.data.VideoPage
import com.telronix.data.WatchLaterRecord
import com.telronix.data.WatchedRecord
import com.telronix.desktop.ui.ShellState
import com.telronix.i18n.Messages
import com.telronix.ui.components.SlowAnswer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The Home page's data from Telegram: the first page of videos of each chat a row needs, the
 * fresh copies ("art") of videos the stores only remember, and the user's own chat list for when
 * the chats page has none yet. The rows themselves are built by [rememberHomeRows].
 */
class HomeViewModel(private val shell: () -> ShellState, desktop: Boolean) : ViewModel() {
    // The desktop's wider rows take a larger first page.
    private val pageSize = if (desktop) 50 else 30
    private val _pages = MutableStateFlow<Map<Long, VideoPage>>(emptyMap())
    internal val pages: StateFlow<Map<Long, VideoPage>> = _pages.asStateFlow()
    private val _art = MutableStateFlow<Map<String, MediaItem>>(emptyMap())
    /** Fresh copies of remembered videos, by progress key (a show in Watch later by its record key). */
    val art: StateFlow<Map<String, MediaItem>> = _art.asStateFlow()
    private val _ownChats = MutableStateFlow<List<ChatSummary>>(emptyList())
    val ownChats: StateFlow<List<ChatSummary>> = _ownChats.asStateFlow()
    private val _stalled = MutableStateFlow(false)
    /** A load is failing or slower than [SlowAnswer.DEADLINE_MS]; Home offers a retry. */
    val stalled: StateFlow<Boolean> = _stalled.asStateFlow()
    /** Whether every row asked for so far has come (or failed). */
    var rowsSettled by mutableStateOf(false)
        private set

    /** The chats the Recent row reads, set by [rememberHomeRows]. */
    internal var feed: List<ChatSummary> = emptyList()
    private val loading = mutableMapOf<Long, Job>()
    private val artAsked = mutableSetOf<String>()
    private var loadedAt = 0L

    init {
        // A card's "Remove from Watch Later" leaves the record's key on the shell; it is taken out here.
        viewModelScope.launch {
            snapshotFlow { shell().watchLaterPendingRemove }.filterNotNull().collect { key ->
                shell().watched.watchLater.remove(setOf(key))
                shell().watchLaterPendingRemove = null
            }
        }
    }

    /** Loads the own chat list on first show, and reloads the rows once they are older than three minutes. */
    fun refreshIfStale() {
        if (loadedAt > 0 && System.currentTimeMillis() - loadedAt > STALE_MS) refreshInPlace() else loadOwnChats()
    }

    private fun loadOwnChats() {
        if (_ownChats.value.isEmpty()) viewModelScope.launch {
            runCatching { PageQueries.cache.chats() }.onSuccess { chats ->
                _ownChats.value = chats
                shell().noteChatTitles(chats)
            }
        }
    }

    /** Reloads every loaded chat while the rows keep showing their videos; [force] also reloads chats still loading. */
    fun refreshInPlace(force: Boolean = false) {
        _pages.value.keys.forEach { load(it, again = true, force = force) }
        loadOwnChats()
    }

    fun loadRow(row: HomeRow) = when (row) {
        is HomeRow.Chat -> request(row.chatId)
        is HomeRow.Recent -> requestRecent()
        else -> Unit
    }

    /** Loads [chatId]'s first page unless it is loaded or loading. */
    fun request(chatId: Long) = load(chatId, again = false, force = false)

    fun requestRecent() = feed.take(HomeRows.RECENT_CHATS).forEach { request(it.id) }

    private fun load(chatId: Long, again: Boolean, force: Boolean) {
        if (loading[chatId]?.isActive == true && !force) return
        if (!again && chatId in _pages.value) return
        loading[chatId]?.cancel()
        rowsSettled = false
        loading[chatId] = viewModelScope.launch {
            val slow = launch { delay(SlowAnswer.DEADLINE_MS); _stalled.value = true }
            val page = runCatching { PageQueries.cache.videos(chatId, limit = pageSize) }
                .onFailure { if (it is CancellationException) throw it }.getOrNull()
            slow.cancel()
            _stalled.value = page == null
            // A failed chat counts as loaded and empty, so its row stops waiting; a refresh keeps what it had.
            _pages.update { it + (chatId to (page ?: it[chatId] ?: VideoPage(emptyList(), 0, 0))) }
            loadedAt = System.currentTimeMillis()
            rowsSettled = loading.values.none { it.isActive && it != coroutineContext[Job] }
        }
    }

    fun requestArt(record: ResumeRecord) = art(record.key, record.chatId, record.messageId)

    fun requestArt(record: WatchLaterRecord) = art(record.key, record.chatId, record.messageId)

    private fun art(key: String, chatId: Long, messageId: Long) {
        if (!artAsked.add(key)) return
        viewModelScope.launch {
            runCatching { Td.refreshMedia(chatId, messageId) }.getOrNull()?.let { item -> _art.update { it + (key to item) } }
        }
    }

    /** The full feed behind a row's "See all": a chat pages on through its videos; other rows show what they hold. */
    fun seeAll(row: HomeRow): RowFeed = when (row) {
        is HomeRow.Chat -> RowFeed(row.key, _pages.value[row.chatId]?.next ?: 0L) { from -> PageQueries.cache.videos(row.chatId, from, pageSize) }
        else -> RowFeed.Loaded(row.key)
    }

    private companion object {
        const val STALE_MS = 3 * 60_000L
    }
}

/**
 * The Home rows for the current stores and chats, asking [model] for the chats they need. [chats]
 * is the chats page's list; while it is empty the user's own chat list stands in.
 */
@Composable
fun rememberHomeRows(
    model: HomeViewModel,
    chats: List<ChatSummary>,
    favourites: Set<Long>,
    resume: List<ResumeRecord>,
    later: List<WatchLaterRecord>,
    watched: Collection<WatchedRecord>,
    minContinue: Int,
    layout: HomeLayout?,
): List<HomeRow> {
    val own by model.ownChats.collectAsState()
    val pages by model.pages.collectAsState()
    val gate by ChatGate.browsing.collectAsState()
    val feed = chats.ifEmpty { own }
    LaunchedEffect(feed) {
        model.feed = feed
        model.requestRecent()
    }
    // Nothing until the stored layout is known, so rows that are off never flash in.
    return remember(layout, feed, favourites, resume, later, watched, pages, gate) {
        if (layout == null) emptyList()
        else HomeRows.build(layout, feed, favourites, resume, later, watched, pages.mapValues { it.value.items }, minContinue, gate)
    }
}

/**
 * A row's full list for its "See all" page, loading on from [next] (0: nothing more) page by page
 * through [load]. [Loaded] makes one that only shows what its row holds.
 */
class RowFeed(val key: String, private var next: Long = 0L, private val load: (suspend (Long) -> VideoPage)? = null) {
    /** The entries so far (null before any), and whether more are loading, failed, or left. */
    data class State(val entries: List<ShelfEntry>? = null, val loading: Boolean = false, val failure: String? = null, val more: Boolean = false) {
        /**
         * Whether the page should ask for more as the end nears. After a failure it waits until
         * the user scrolls again, so a failing load isn't retried in a loop.
         */
        fun wants(scrolling: Boolean): Boolean = more && !loading && (failure == null || scrolling)
    }

    private val items = mutableListOf<MediaItem>()
    private val _state = MutableStateFlow(State(more = next != 0L && load != null))
    val state: StateFlow<State> = _state.asStateFlow()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Starts from what [row] already shows, unless this feed has loaded past it. */
    fun reshape(row: HomeRow) {
        if (items.isNotEmpty()) return
        when (row) {
            is HomeRow.Chat -> {
                items += (row.entries.flatMap(::itemsOf) + row.more)
                _state.update { it.copy(entries = SeriesShelf.arrange(items)) }
            }
            is HomeRow.Recent -> _state.update { it.copy(entries = row.entries) }
            else -> Unit
        }
    }

    fun loadMore() {
        val load = load ?: return
        if (_state.value.loading || next == 0L) return
        _state.update { it.copy(loading = true, failure = null) }
        scope.launch {
            runCatching { load(next) }.onSuccess { page ->
                next = page.next
                items += page.items.filter { new -> items.none { it.id == new.id } }
                _state.value = State(SeriesShelf.arrange(items), more = next != 0L)
            }.onFailure { e ->
                _state.update { it.copy(loading = false, failure = e.message ?: SlowAnswer.MESSAGE) }
            }
        }
    }

    fun retry() = loadMore()

    companion object {
        @Suppress("FunctionName")
        fun Loaded(key: String = "loaded") = RowFeed(key)

        private fun itemsOf(entry: ShelfEntry): List<MediaItem> = when (entry) {
            is ShelfEntry.Movie -> listOf(entry.item)
            is ShelfEntry.Show -> entry.series.episodes
        }
    }
}

/**
 * Whether Home has drawn its first real frame (a backdrop, or the empty page); the shell holds
 * its loader over the window until then.
 */
object HomeFirstPaint {
    var ready by mutableStateOf(false)
        private set

    fun markReady() {
        ready = true
    }
}

/** Whether the row's videos have come. */
fun HomeRow.isLoaded(): Boolean = loaded

/** The row's heading. */
fun HomeRow.homeRowTitle(s: Messages): String = when (this) {
    is HomeRow.Continue -> s.homeRowContinue
    is HomeRow.Recent -> s.homeRowRecent
    is HomeRow.WatchLater -> s.browseTabWatchLater
    is HomeRow.NewEpisodes -> s.homeRowNewEpisodes
    is HomeRow.Chat -> title
}

/** The title line of a Continue card: the show and episode for an episode, else the video's name. */
fun continueCardTitle(item: MediaItem, s: Messages): String = SeriesShelf.tileTitle(item).ifBlank { s.homeRowContinue }
