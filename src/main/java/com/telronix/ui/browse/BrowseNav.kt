package com.telronix.ui.browse

/**
 * The words the shell navigates with: which chat tab or folder is shown, how chats are filtered
 * and sorted, and which history tab is open. The shell keeps one of each ([com.telronix.desktop.ui.ShellState]);
 * the stored choices are the enum names ([decode] reads them back).
 */
enum class BrowseTab { Chats, Saved, History, Favorites }

/** A section of the chats page: one of the fixed [BrowseTab]s, or a Telegram chat folder. */
sealed class BrowseSection {
    data class Tab(val tab: BrowseTab) : BrowseSection()

    data class Folder(val id: Int, val title: String) : BrowseSection()

    companion object {
        /** The section of a fixed [tab]; a new one each call, so the hot ones are kept in constants. */
        fun of(tab: BrowseTab): BrowseSection = Tab(tab)
    }
}

/**
 * Whether [this] section is shown on the Chats page. Favourites and History have pages of
 * their own, so asking for the Chats page from one of them opens the plain chats tab instead.
 */
val BrowseSection.onChatsPage: Boolean
    get() = this is BrowseSection.Folder || (this as BrowseSection.Tab).tab.let { it == BrowseTab.Chats || it == BrowseTab.Saved }

/** Which chats the chats tab lists. */
enum class ChatFilter {
    All;

    companion object {
        /** A stored name; anything unknown (or blank, before the first save) is [All]. */
        fun decode(name: String): ChatFilter = entries.firstOrNull { it.name == name } ?: All
    }
}

/** The order of the chat list, and of the history list. */
enum class ChatSort {
    Recent, Name;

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
