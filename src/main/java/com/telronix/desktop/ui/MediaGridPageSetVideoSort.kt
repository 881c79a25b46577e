/*
 * Saves the picked video sort order for one chat in settings.
 */
package com.telronix.desktop.ui

import com.telronix.data.ChatSummary
import com.telronix.data.VideoSort

suspend fun mediaGridPageSetVideoSort(state: ShellState, chat: ChatSummary, picked: VideoSort) {
    state.settings.setVideoSort(chat.id, picked)
}
