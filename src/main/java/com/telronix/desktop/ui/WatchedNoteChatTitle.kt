/*
 * Passes a watched record's chat id and title to the shell state.
 */
package com.telronix.desktop.ui

internal suspend fun watchedNoteChatTitle(
    state: ShellState,
    record: com.telronix.data.WatchedRecord,
) {
    state.noteChatTitle(record.chatId, record.chatTitle)
}
