package com.telronix.desktop.ui

import com.telronix.data.ChatSummary
import com.telronix.data.VideoFilter

// Resets the chat's video filter to All.
suspend fun resetChatFilter(state: ShellState, chat: ChatSummary) =
    state.settings.setVideoFilter(chat.id, VideoFilter.All)
