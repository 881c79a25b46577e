/*
 * Passes a resume record's chat id and title to the shell state.
 */
package com.telronix.desktop.ui

import com.telronix.data.ResumeRecord

fun continuePageNoteChatTitle(state: ShellState, record: ResumeRecord) {
    state.noteChatTitle(record.chatId, record.chatTitle)
}
