package com.telronix.ui.browse

import com.telronix.data.MediaItem
import com.telronix.data.MediaMapper
import com.telronix.data.Td
import com.telronix.data.VideoPage
import com.telronix.data.orThrow
import com.telronix.ui.components.SlowAnswer
import dev.g000sha256.tdl.dto.Message
import dev.g000sha256.tdl.dto.MessageAudio
import dev.g000sha256.tdl.dto.SearchMessagesFilterAudio
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * A list of videos read page by page through [load] in [scope]: the videos so far, and whether
 * more are loading, failed, or left. The first page loads at once.
 */
class PagedVideos(private val scope: CoroutineScope, private val load: suspend (from: Long) -> VideoPage) {
    data class State(val items: List<MediaItem> = emptyList(), val loading: Boolean = true, val failure: String? = null, val more: Boolean = true)

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()
    private var next = 0L
    private var started = false

    init {
        loadMore()
    }

    fun loadMore() {
        val now = _state.value
        if (started && (now.loading || !now.more)) return
        started = true
        _state.update { it.copy(loading = true, failure = null) }
        scope.launch {
            runCatching { load(next) }.onSuccess { page ->
                next = page.next
                _state.update { State((it.items + page.items).distinctBy(MediaItem::id), false, null, page.next != 0L) }
            }.onFailure { e -> _state.update { it.copy(loading = false, failure = e.message ?: SlowAnswer.MESSAGE) } }
        }
    }

    companion object {
        /** The videos posted in the comments under a channel post. */
        fun comments(scope: CoroutineScope, chatId: Long, messageId: Long) = PagedVideos(scope) { from ->
            val found = Td.client.getMessageThreadHistory(chatId, messageId, from, 0, 50).orThrow()
            val messages = found.messages.filterNotNull()
            // Older comments follow from the last one; an empty page is the end.
            VideoPage(messages.mapNotNull(MediaMapper::fromMessage), messages.lastOrNull()?.id ?: 0L, found.totalCount)
        }
    }
}

/** A chat's audio files, page by page, played as one list. */
class ChatAudioList(scope: CoroutineScope, private val chatId: Long) {
    private val pages = PagedVideos(scope) { from -> page(from) }
    val state: StateFlow<PagedVideos.State> get() = pages.state

    fun loadMore() = pages.loadMore()

    /** Every audio file of the chat, newest first, to play in a row; null when it has none. */
    suspend fun playAll(): List<MediaItem>? {
        val all = mutableListOf<MediaItem>()
        var from = 0L
        do {
            val page = page(from)
            all += page.items
            from = page.next
        } while (from != 0L && all.size < MAX)
        return all.ifEmpty { null }
    }

    private suspend fun page(from: Long): VideoPage {
        val found = Td.awaitAuthorizedSession().client
            .searchChatMessages(chatId, null, "", null, from, 0, 50, SearchMessagesFilterAudio()).orThrow()
        return VideoPage(found.messages.mapNotNull(::audioOf), found.nextFromMessageId, found.totalCount)
    }

    private companion object {
        const val MAX = 500

        /** An audio message as an item the player takes: named by its title and performer, or its file. */
        fun audioOf(message: Message): MediaItem? {
            val audio = (message.content as? MessageAudio)?.audio ?: return null
            val name = listOf(audio.performer, audio.title).filter { it.isNotBlank() }.joinToString(" – ")
            return MediaItem(
                message.chatId, message.id, audio.audio.id, name.ifBlank { audio.fileName },
                fileName = audio.fileName, sizeBytes = audio.audio.size, durationSec = audio.duration,
                date = message.date, canBeSaved = message.canBeSaved,
            )
        }
    }
}
