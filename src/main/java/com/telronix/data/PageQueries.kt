package com.telronix.data

import com.telronix.platform.LruMap
import dev.g000sha256.tdl.dto.ChatListMain
import dev.g000sha256.tdl.dto.ChatTypePrivate
import dev.g000sha256.tdl.dto.ChatTypeSupergroup
import dev.g000sha256.tdl.dto.SearchMessagesFilterVideo

/** One page of a chat's videos, newest first; [next] is where the following page starts, 0 after the last. */
data class VideoPage(val items: List<MediaItem>, val next: Long, val total: Int)

/**
 * The chat list and the chats' videos as TDLib serves them. The first page of each chat opened or
 * hovered lately is kept, so a chat opens with its videos already there.
 */
class PageCache {
    private val firstPages = LruMap<Long, VideoPage>(32)

    /** The main chat list in Telegram's order, pinned chats first. */
    suspend fun chats(limit: Int = 500): List<ChatSummary> {
        val client = Td.awaitAuthorizedSession().client
        val me = client.getMe().valueOrNull?.id ?: 0L
        return client.getChats(ChatListMain(), limit).orThrow().chatIds.toList().mapNotNull { id ->
            val chat = client.getChat(id).valueOrNull ?: return@mapNotNull null
            val bot = (chat.type as? ChatTypePrivate)?.let { client.getUser(it.userId).valueOrNull?.let(Account::isBot) } == true
            ChatSummary.of(chat, me, bot)
        }
    }

    /** [chatId]'s videos from message [from] (0 for the newest). The first page is kept for [cached]. */
    suspend fun videos(chatId: Long, from: Long = 0, limit: Int = 50): VideoPage {
        val client = Td.awaitAuthorizedSession().client
        val found = client.searchChatMessages(chatId, null, "", null, from, 0, limit, SearchMessagesFilterVideo()).orThrow()
        val page = VideoPage(found.messages.mapNotNull(MediaMapper::fromMessage), found.nextFromMessageId, found.totalCount)
        if (from == 0L) firstPages[chatId] = page
        return page
    }

    /** The first page of [chatId] as last loaded, or null. */
    fun cached(chatId: Long): VideoPage? = firstPages[chatId]

    /** The details of one chat for its info panel. */
    suspend fun chatInfo(chatId: Long): ChatInfo {
        val client = Td.awaitAuthorizedSession().client
        val chat = client.getChat(chatId).orThrow()
        val summary = ChatSummary.of(chat, client.getMe().valueOrNull?.id ?: 0L)
        val big = chat.photo?.big?.id ?: 0
        return when (val type = chat.type) {
            is ChatTypeSupergroup -> {
                val group = client.getSupergroup(type.supergroupId).valueOrNull
                val full = client.getSupergroupFullInfo(type.supergroupId).valueOrNull
                val username = group?.usernames?.activeUsernames?.firstOrNull()
                ChatInfo(
                    summary, big,
                    memberCount = (full?.memberCount ?: group?.memberCount)?.takeIf { it > 0 },
                    about = full?.description?.ifBlank { null },
                    username = username,
                    link = username?.let { "https://t.me/$it" },
                    // A public chat the user is not a member of yet.
                    canJoin = username != null && group.status is dev.g000sha256.tdl.dto.ChatMemberStatusLeft,
                )
            }
            is ChatTypePrivate -> {
                val user = client.getUser(type.userId).valueOrNull
                val username = user?.usernames?.activeUsernames?.firstOrNull()
                ChatInfo(
                    summary, big,
                    about = client.getUserFullInfo(type.userId).valueOrNull?.bio?.text?.ifBlank { null },
                    username = username,
                    link = username?.let { "https://t.me/$it" },
                )
            }
            else -> ChatInfo(summary, big)
        }
    }

    /** The signed-in user. */
    suspend fun account(): Account = Account.of(Td.awaitAuthorizedSession().client.getMe().orThrow())
}

/** The app's listings; [cache] is shared by the chat list and the chat pages. */
object PageQueries {
    val cache = PageCache()

    /** Loads [chatId]'s first page ahead of an open the user is about to make; failures wait for the real open. */
    suspend fun prefetchChat(chatId: Long) {
        if (cache.cached(chatId) == null) runCatching { cache.videos(chatId) }
    }
}
