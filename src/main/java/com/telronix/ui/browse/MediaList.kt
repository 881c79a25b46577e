package com.telronix.ui.browse

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.telronix.data.Failures
import com.telronix.data.MediaItem
import com.telronix.data.MediaMapper
import com.telronix.data.PageCache
import com.telronix.data.SettingsStore
import com.telronix.data.Td
import com.telronix.data.VideoFilter
import com.telronix.data.VideoPage
import com.telronix.data.VideoSort
import com.telronix.data.orThrow
import dev.g000sha256.tdl.dto.MessageTopicForum
import dev.g000sha256.tdl.dto.SearchMessagesFilterVideo
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * A chat's videos as its grid shows them: the [items] loaded so far, whether the first page is
 * [loading] or [failed], and the paging of the rest ([more], [loadingMore], [moreFailure]).
 */
data class MediaListState(
    val items: List<MediaItem> = emptyList(),
    val loading: Boolean = true,
    val failed: String? = null,
    val more: Boolean = false,
    val loadingMore: Boolean = false,
    val moreFailure: String? = null,
    /** The in-chat search the items answer; blank for all the chat's videos. */
    val query: String = "",
    /** The forum topic shown; 0 for the whole chat. */
    val topic: Int = 0,
)

/**
 * The videos of chat [chatId], newest first, page by page. A chat opened lately shows its kept
 * first page at once while the fresh one loads.
 */
class MediaListViewModel(private val chatId: Long, private val cache: PageCache) : ViewModel() {
    private val _state = MutableStateFlow(MediaListState(items = cache.cached(chatId)?.items.orEmpty()))
    val state: StateFlow<MediaListState> = _state.asStateFlow()

    /** Where the grid was scrolled when it last left the screen. */
    var scrollIndex = 0
        private set
    var scrollOffset = 0
        private set

    private var next = 0L
    private var job: Job? = null

    init {
        reload()
    }

    /** Searches the chat for [query]; a blank one lists all its videos again. */
    fun type(query: String) {
        if (query.trim() == _state.value.query) return
        _state.value = _state.value.copy(query = query.trim())
        reload()
    }

    /** Shows only forum topic [topic] (0 for the whole chat). */
    fun selectTopic(topic: Int) {
        if (topic == _state.value.topic) return
        _state.value = _state.value.copy(topic = topic)
        reload()
    }

    fun retry() = reload()

    /** The next page, when there is one and none is on its way. */
    fun loadMore() {
        val now = _state.value
        if (!now.more || now.loadingMore || now.loading) return
        _state.value = now.copy(loadingMore = true, moreFailure = null)
        job = viewModelScope.launch {
            runCatching { page(next) }
                .onSuccess { got ->
                    next = got.next
                    _state.value = _state.value.copy(items = (_state.value.items + got.items).distinctBy { it.id }, more = got.next != 0L, loadingMore = false)
                }
                .onFailure {
                    if (it is CancellationException) throw it
                    _state.value = _state.value.copy(loadingMore = false, moreFailure = Failures.humanise(it))
                }
        }
    }

    /** Asks again for the page whose load failed. */
    fun retryMore() {
        _state.value = _state.value.copy(moreFailure = null)
        loadMore()
    }

    fun rememberScroll(index: Int, offset: Int) {
        scrollIndex = index
        scrollOffset = offset
    }

    private fun reload() {
        job?.cancel()
        _state.value = _state.value.copy(loading = true, failed = null, loadingMore = false, moreFailure = null)
        job = viewModelScope.launch {
            runCatching { page(0) }
                .onSuccess { got ->
                    next = got.next
                    _state.value = _state.value.copy(items = got.items, loading = false, more = got.next != 0L)
                }
                .onFailure {
                    if (it is CancellationException) throw it
                    _state.value = _state.value.copy(loading = false, failed = Failures.humanise(it))
                }
        }
    }

    /** A page from message [from]: the kept listing for the whole chat, TDLib's search otherwise. */
    private suspend fun page(from: Long): VideoPage {
        val (query, topic) = _state.value.let { it.query to it.topic }
        if (query.isEmpty() && topic == 0) return cache.videos(chatId, from)
        val found = Td.awaitAuthorizedSession().client.searchChatMessages(
            chatId, topic.takeIf { it != 0 }?.let(::MessageTopicForum), query, null, from, 0, PAGE, SearchMessagesFilterVideo(),
        ).orThrow()
        return VideoPage(found.messages.mapNotNull(MediaMapper::fromMessage), found.nextFromMessageId, found.totalCount)
    }

    private companion object {
        const val PAGE = 50
    }
}

/** A chat's grid after its filter and sort: the videos shown and how many the size floor hid. */
data class GridVideos(val shown: List<MediaItem>, val sizeHidden: Int)

/**
 * Arranges [items] for the grid: videos under [minBytes] are hidden (and counted), [filter] keeps
 * those of one watch state ([watched] and [started] hold progress keys), and [sort] orders the rest.
 */
fun gridVideos(
    items: List<MediaItem>,
    filter: VideoFilter,
    sort: VideoSort,
    minBytes: Long,
    watched: Set<String>,
    started: Set<String>,
): GridVideos {
    val big = items.filter { it.sizeBytes >= minBytes }
    val kept = big.filter {
        val key = SettingsStore.progressKey(it.chatId, it.messageId)
        when (filter) {
            VideoFilter.All -> true
            VideoFilter.Unwatched -> key !in watched && key !in started
            VideoFilter.InProgress -> key in started && key !in watched
            VideoFilter.Watched -> key in watched
        }
    }
    val sorted = when (sort) {
        VideoSort.Newest -> kept.sortedByDescending { it.date }
        VideoSort.Oldest -> kept.sortedBy { it.date }
        // A show's episodes share their title: their code orders them.
        VideoSort.Name -> kept.sortedWith(compareBy({ it.title.lowercase() }, { it.code }))
        VideoSort.Largest -> kept.sortedByDescending { it.sizeBytes }
        VideoSort.Longest -> kept.sortedByDescending { it.durationSec }
    }
    return GridVideos(sorted, items.size - big.size)
}
