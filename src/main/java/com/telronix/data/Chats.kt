package com.telronix.data

import com.telronix.i18n.L
import dev.g000sha256.tdl.dto.Chat
import dev.g000sha256.tdl.dto.ChatListMain
import dev.g000sha256.tdl.dto.ChatTypeBasicGroup
import dev.g000sha256.tdl.dto.ChatTypePrivate
import dev.g000sha256.tdl.dto.ChatTypeSecret
import dev.g000sha256.tdl.dto.ChatTypeSupergroup
import dev.g000sha256.tdl.dto.User
import dev.g000sha256.tdl.dto.UserTypeBot
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** What kind of Telegram chat a chat is, with the word the chat info panel shows for it. */
enum class ChatKind {
    Private, Bot, Group, Channel, Saved;

    val label: String get() = L.chatKindLabels[ordinal]
}

/** A chat as the chat list shows it. */
data class ChatSummary(
    val id: Long,
    val title: String,
    val kind: ChatKind,
    val unreadCount: Int = 0,
    val isMuted: Boolean = false,
    val isPinned: Boolean = false,
    val photoFileId: Int = 0,
    val miniThumbnail: ByteArray? = null,
    /** TDLib's position of the chat in the main list; higher comes first. */
    val order: Long = 0,
) {
    companion object {
        /** [chat] as a summary; [myId] tells Saved Messages (the chat with oneself) apart. */
        fun of(chat: Chat, myId: Long = 0, bot: Boolean = false): ChatSummary {
            val main = chat.positions.firstOrNull { it.list is ChatListMain }
            return ChatSummary(
                id = chat.id,
                title = chat.title,
                kind = when (val type = chat.type) {
                    is ChatTypePrivate -> when {
                        type.userId == myId -> ChatKind.Saved
                        bot -> ChatKind.Bot
                        else -> ChatKind.Private
                    }
                    is ChatTypeSecret -> ChatKind.Private
                    is ChatTypeBasicGroup -> ChatKind.Group
                    is ChatTypeSupergroup -> if (type.isChannel) ChatKind.Channel else ChatKind.Group
                    else -> ChatKind.Group
                },
                unreadCount = chat.unreadCount,
                isMuted = chat.notificationSettings.muteFor > 0,
                isPinned = main?.isPinned == true,
                photoFileId = chat.photo?.small?.id ?: 0,
                miniThumbnail = chat.photo?.minithumbnail?.data,
                order = main?.order ?: 0,
            )
        }
    }
}

/** Just enough of a chat to draw its avatar. */
data class ChatBrief(val title: String, val miniThumbnail: ByteArray?, val photoFileId: Int) {
    companion object {
        fun of(chat: ChatSummary) = ChatBrief(chat.title, chat.miniThumbnail, chat.photoFileId)
    }
}

/** The details the chat info panel loads for one chat. */
data class ChatInfo(
    val summary: ChatSummary,
    val bigPhotoFileId: Int = 0,
    /** Members, or subscribers of a channel; null where Telegram doesn't say. */
    val memberCount: Int? = null,
    val about: String? = null,
    val username: String? = null,
    /** The chat's public t.me link. */
    val link: String? = null,
    /** Whether the user may join (a public chat they are not in). */
    val canJoin: Boolean = false,
)

/** The signed-in user, for the profile button. */
data class Account(val name: String, val miniThumbnail: ByteArray?, val photoFileId: Int) {
    companion object {
        fun of(user: User) = Account(
            name = listOf(user.firstName, user.lastName).filter { it.isNotBlank() }.joinToString(" "),
            miniThumbnail = user.profilePhoto?.minithumbnail?.data,
            photoFileId = user.profilePhoto?.small?.id ?: 0,
        )

        internal fun isBot(user: User) = user.type is UserTypeBot
    }
}

/** A chat the user chose to browse. */
data class AddedChat(val id: Long, val title: String)

/** Which chats the app browses: every chat, or only those the user added. */
sealed interface AddedChoice {
    data object All : AddedChoice
    data class Some(val chats: List<AddedChat>) : AddedChoice
}

/**
 * The user's current [AddedChoice]; every chat until they pick some. Once [keepIn] names the
 * settings folder, the choice is read from and written to `added-chats.json` there, so a restart
 * browses the same chats (and hidden chats stay hidden).
 */
object AddedChats {
    private val _choice = MutableStateFlow<AddedChoice>(AddedChoice.All)
    val choice: StateFlow<AddedChoice> = _choice.asStateFlow()
    @Volatile private var file: File? = null

    /** Reads the kept choice from [dir] (an unreadable file reads as every chat) and keeps later picks there. */
    fun keepIn(dir: File) {
        val kept = File(dir, "added-chats.json")
        if (kept == file) return
        file = kept
        _choice.value = runCatching {
            val rows = JSONArray(kept.readText())
            pick((0 until rows.length()).map { rows.getJSONObject(it).let { o -> AddedChat(o.getLong("id"), o.optString("title")) } })
        }.getOrDefault(AddedChoice.All)
    }

    /** An empty pick means every chat again, never none. */
    fun choose(chats: List<AddedChat>) {
        val choice = pick(chats)
        _choice.value = choice
        val rows = (choice as? AddedChoice.Some)?.chats.orEmpty().map { JSONObject().put("id", it.id).put("title", it.title) }
        file?.let { writeAtomically(it, JSONArray(rows).toString()) }
    }

    private fun pick(chats: List<AddedChat>) = if (chats.isEmpty()) AddedChoice.All else AddedChoice.Some(chats.distinctBy { it.id })
}

/** The gate over the shell while the chat list first syncs. */
object ChatsGate {
    enum class Move {
        /** Nothing to wait for; the shell shows. */
        Pass,
        /** The chat list is still syncing; the splash shows. */
        Wait,
        /** Synced, and the user is asked which chats to browse. */
        Choose,
    }

    fun up(move: Move): Boolean = move != Move.Pass
}
