package com.telronix.desktop.ui

import com.telronix.ui.browse.BrowseData

/**
 * Passes the chats of a browse snapshot to the shell state so it can
 * record their titles.
 *
 * @param state the live shell state.
 * @param data the browse snapshot.
 */
internal suspend fun updateChatTitles(state: ShellState, data: BrowseData) {
    // Only the snapshot's chats are passed; the rest is ignored here.
    state.noteChatTitles(data.chats)
}
