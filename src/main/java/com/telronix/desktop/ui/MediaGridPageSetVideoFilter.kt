/*
 * Saves the picked video filter for one chat in settings.
 */
package com.telronix.desktop.ui

import com.telronix.data.ChatSummary
import com.telronix.data.VideoFilter

suspend fun mediaGridPageSetVideoFilter(
    state: ShellState,
    chat: ChatSummary,
    picked: VideoFilter,
) {
    // Stored under the chat's id, not the whole summary.
    state.settings.setVideoFilter(chat.id, picked)
}
