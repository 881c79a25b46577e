package com.telronix.ui.browse

import androidx.compose.ui.graphics.vector.ImageVector
import com.telronix.data.ChatKind
import com.telronix.i18n.L
import com.telronix.ui.icons.TmIcons

/**
 * The words the shell navigates with: which chat tab or folder is shown, how chats are filtered
 * and sorted, and which history tab is open. The shell keeps one of each ([com.telronix.desktop.ui.ShellState]);
 * the stored choices are the enum names ([decode] reads them back).
 */
enum class BrowseTab(val icon: ImageVector) {
    Chats(TmIcons.chats), Saved(TmIcons.folder), History(TmIcons.history), Favorites(TmIcons.starOutline);

    /** The tab's name, in the interface language. */
    val label: String
        get() = when (this) {
            Chats -> L.navChats
            Saved -> ChatKind.Saved.label
            History -> L.browseTabHistory
            Favorites -> L.navFavourites
        }
}

/** A section of the chats page: one of the fixed [BrowseTab]s, or a Telegram chat folder. */
sealed class BrowseSection {
    data class Tab(val tab: BrowseTab) : BrowseSection()

    data class Folder(val id: Int, val title: String) : BrowseSection()

    companion object {
        /** The section of a fixed [tab]; a new one each call, so the hot ones are kept in constants. */
        fun of(tab: BrowseTab): BrowseSection = Tab(tab)
    }

    /** The section's name: the tab's, or the folder's own title. */
    val label: String
        get() = when (this) {
            is Tab -> tab.label
            is Folder -> title
        }

    /** The plain chats tab, where the [ChatFilter] and the sort apply. */
    fun isChats(): Boolean = this is Tab && tab == BrowseTab.Chats
}

/**
 * Whether [this] section is shown on the Chats page. Favourites and History have pages of
 * their own, so asking for the Chats page from one of them opens the plain chats tab instead.
 */
val BrowseSection.onChatsPage: Boolean
    get() = this is BrowseSection.Folder || (this as BrowseSection.Tab).tab.let { it == BrowseTab.Chats || it == BrowseTab.Saved }

/** Which chats the chats tab lists. */
enum class ChatFilter(private val word: () -> String) {
    All({ L.navChats }), Unread({ L.chatsFilterUnread }), Channels({ L.chatsFilterChannels }), Groups({ L.chatsFilterGroups }),
    Private({ L.chatsFilterPrivate });

    val label: String get() = word()

    /** Whether [chat] passes this filter. */
    fun admits(chat: com.telronix.data.ChatSummary): Boolean = when (this) {
        All -> true
        Unread -> chat.unreadCount > 0
        Channels -> chat.kind == ChatKind.Channel
        Groups -> chat.kind == ChatKind.Group
        Private -> chat.kind == ChatKind.Private || chat.kind == ChatKind.Bot
    }

    companion object {
        /** A stored name; anything unknown (or blank, before the first save) is [All]. */
        fun decode(name: String): ChatFilter = entries.firstOrNull { it.name == name } ?: All
    }
}

/** The order of the chat list, and of the history list. */
enum class ChatSort {
    Recent, Name;

    /** The sort's name, as its chip says it. */
    val label: String get() = if (this == Name) L.chatsSortName else L.chatsSortRecent

    /** The sort chip flips between the two. */
    val toggled: ChatSort get() = if (this == Recent) Name else Recent

    companion object {
        fun decode(name: String): ChatSort = entries.firstOrNull { it.name == name } ?: Recent
    }
}

/** The tabs of the History page. */
enum class HistoryTab {
    Continue, Watched, WatchLater;

    companion object {
        fun decode(name: String): HistoryTab = entries.firstOrNull { it.name == name } ?: Continue
    }
}
