package com.telronix.data

import com.telronix.i18n.L
import dev.g000sha256.tdl.dto.ChatListArchive
import dev.g000sha256.tdl.dto.ChatListMain
import dev.g000sha256.tdl.dto.SearchMessagesChatTypeFilter
import dev.g000sha256.tdl.dto.SearchMessagesChatTypeFilterChannel
import dev.g000sha256.tdl.dto.SearchMessagesChatTypeFilterGroup
import dev.g000sha256.tdl.dto.SearchMessagesChatTypeFilterPrivate
import dev.g000sha256.tdl.dto.SearchMessagesFilterVideo
import java.util.Locale

/** What the user typed in the search palette, and the words sent to Telegram for it. */
data class SearchQuery(val text: String) {
    /** The typed words without quality words, which Telegram's search can't match in file names. */
    val server: String
        get() = text.split(Regex("""\s+""")).filterNot { word ->
            SearchQuality.entries.any { it != SearchQuality.Any && it.label.equals(word, ignoreCase = true) }
        }.joinToString(" ").trim()

    fun isEmpty(): Boolean = text.isBlank()
}

/** The quality filter of global search. */
enum class SearchQuality(private val tag: String) {
    Any(""),
    UHD("4K"),
    FullHD("1080p"),
    HD("720p"),
    SD("480p");

    /** Whether [item] is of this quality; [Any] admits everything. */
    fun admits(item: MediaItem): Boolean = this == Any || tag in item.qualityTags

    /** The chip's word: the quality tag, or "any" in the interface language. */
    val label: String get() = if (this == Any) L.searchAnyQuality else tag
}

/** The chat-type scope of global search, as TDLib filters it. */
enum class SearchChatType(val filter: SearchMessagesChatTypeFilter?) {
    All(null),
    Channels(SearchMessagesChatTypeFilterChannel()),
    Groups(SearchMessagesChatTypeFilterGroup()),
    Private(SearchMessagesChatTypeFilterPrivate());

    fun admits(kind: ChatKind): Boolean = when (this) {
        All -> true
        Channels -> kind == ChatKind.Channel
        Groups -> kind == ChatKind.Group
        Private -> kind == ChatKind.Private || kind == ChatKind.Bot || kind == ChatKind.Saved
    }
}

/** Search results of one title: its copies, the best of them leading. */
data class ResultGroup(val copies: List<MediaItem>) {
    /** The copy that opens: the biggest, as the best encoded. */
    val lead: MediaItem get() = copies.maxBy { it.sizeBytes }

    val isShow: Boolean get() = copies.any { it.code != null }

    /** The lead, carrying the other copies as its versions. */
    fun asItem(): MediaItem = if (copies.size == 1) lead else lead.copy(versions = copies)

    companion object {
        /** [items] grouped by title, in the order their first copy came. */
        fun of(items: List<MediaItem>): List<ResultGroup> = items.groupBy {
            val named = SeriesShelf.episodeOf(it)
            MediaMapper.titleKey(named.title) + (named.code ?: named.year?.toString() ?: "")
        }.values.map(::ResultGroup)
    }
}

/** Loose matching of typed text against names, for chat and place lookups. */
object Fuzzy {
    /**
     * How well [query] matches [text]: 0 for no match, higher for better. A blank query matches
     * everything a little. Whole-prefix beats word-prefix beats substring beats letters in order.
     */
    fun score(text: String, query: String): Int {
        val q = query.trim().lowercase(Locale.ROOT)
        if (q.isEmpty()) return 1
        val t = text.lowercase(Locale.ROOT)
        return when {
            t == q -> 100
            t.startsWith(q) -> 80
            t.split(Regex("""[^\p{L}\p{N}]+""")).any { it.startsWith(q) } -> 60
            q in t -> 40
            inOrder(t, q) -> 10
            else -> 0
        }
    }

    private fun inOrder(text: String, query: String): Boolean {
        var at = 0
        for (c in query) {
            if (c == ' ') continue
            at = text.indexOf(c, at) + 1
            if (at == 0) return false
        }
        return true
    }
}

/** The chat side of global search, and Telegram's video search across chats. */
object GlobalSearch {

    /** Favourites first, then unread, then TDLib's own order; at most [limit]. */
    fun recentChats(chats: List<ChatSummary>, favourites: Set<Long>, limit: Int): List<ChatSummary> =
        chats.sortedWith(compareByDescending<ChatSummary> { it.id in favourites }.thenByDescending { it.unreadCount > 0 }
            .thenByDescending { it.order })
            .take(limit)

    /** The chats whose title matches [query], best first; favourites win ties. */
    fun localChats(chats: List<ChatSummary>, query: String, favourites: Set<Long>): List<ChatSummary> {
        if (query.isBlank()) return emptyList()
        return chats.map { it to Fuzzy.score(it.title, query) }
            .filter { it.second > 0 }
            .sortedWith(compareByDescending<Pair<ChatSummary, Int>> { it.second }.thenByDescending { it.first.id in favourites })
            .map { it.first }
    }

    /** One page of videos found across chats. [next] is empty after the last page. */
    data class Page(val items: List<MediaItem>, val next: String)

    /**
     * Videos across the user's chats matching [query], from [offset] (empty for the first page).
     * Quality is Telegram-blind, so [quality] and [minBytes] are applied to what comes back.
     */
    suspend fun videos(
        query: SearchQuery,
        chatType: SearchChatType = SearchChatType.All,
        quality: SearchQuality = SearchQuality.Any,
        minBytes: Long = 0,
        includeArchived: Boolean = false,
        offset: String = "",
        limit: Int = 50,
    ): Page {
        val client = Td.awaitAuthorizedSession().client
        val list = if (includeArchived) null else ChatListMain()
        val found = client.searchMessages(
            list, query.server, offset, limit, SearchMessagesFilterVideo(), chatType.filter, 0, 0,
        ).orThrow()
        val items = found.messages.mapNotNull(MediaMapper::fromMessage)
            .filter { quality.admits(it) && it.sizeBytes >= minBytes }
        return Page(items, found.nextOffset)
    }
}

/** When a search across all chats finds nothing. */
object AllChatsSearch {
    /**
     * A single word worth searching instead of a many-word [server] query that found nothing:
     * the longest word of three letters or more, or null when there is none to offer.
     */
    fun fallbackQuery(server: String): String? {
        val words = server.split(Regex("""\s+""")).filter { it.length >= 3 }
        if (words.size < 2) return null
        return words.maxBy { it.length }
    }
}
