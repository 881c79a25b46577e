package com.telronix.desktop.ui

import com.telronix.data.ResumeRecord

/** Open a resume record: remember its chat title, then open the player on its media item. */
class OpenResumeRecordAction(private val state: ShellState, private val record: ResumeRecord) : () -> Unit {
    override fun invoke() {
        // Stored first, so the title is already noted when openPlayer runs.
        state.noteChatTitle(record.chatId, record.chatTitle)
        state.openPlayer(record.toMediaItem(), false)
    }
}
