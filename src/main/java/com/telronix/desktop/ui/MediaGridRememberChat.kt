package com.telronix.desktop.ui

import com.telronix.data.ChatSummary

/** Record the chat as opened in the persisted settings. */
suspend fun rememberChat(state: ShellState, chat: ChatSummary) {
    // Only the chat id is persisted; other summary fields are not passed on.
    state.settings.rememberChatOpened(chat.id)
}
