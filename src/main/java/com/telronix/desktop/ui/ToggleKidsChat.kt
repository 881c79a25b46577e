package com.telronix.desktop.ui

import com.telronix.data.ChatSummary
import com.telronix.data.SettingsStore

// Flips inclusion of chat.id in kidsChats and persists the result.
suspend fun toggleKidsChat(
    settings: SettingsStore,
    ticked: Boolean,
    chosen: Set<Long>,
    chat: ChatSummary,
) {
    // ticked means the chat is already chosen, so it is removed; set operations ignore repeats.
    val next = if (ticked) chosen - chat.id else chosen + chat.id
    settings.setKidsChats(next)
}
