/*
 * Plays all of a chat's audio through the sheet's play routine.
 */
package com.telronix.desktop.ui

import com.telronix.data.ChatSummary
import com.telronix.ui.browse.ChatAudioList

suspend fun audioListPlayAll(
    list: ChatAudioList,
    onDismiss: () -> Unit,
    state: ShellState,
    chat: ChatSummary,
) {
    // A null from playAll skips the sheet call entirely.
    list.playAll()?.let { audioListSheetPlay(onDismiss, state, chat, it) }
}
