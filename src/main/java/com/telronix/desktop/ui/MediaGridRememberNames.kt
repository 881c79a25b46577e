package com.telronix.desktop.ui

import com.telronix.data.ChatSummary
import com.telronix.data.NameReport
import com.telronix.ui.browse.MediaListState

/** Remember the names of the items this chat just showed. */
suspend fun rememberNames(chat: ChatSummary, content: MediaListState) {
    // Keyed by chat id; passes every item currently held in the list state.
    NameReport.remember(chat.id, content.items)
}
