/*
 * Marks a media item watched, tagged with the record's chat title.
 */
package com.telronix.desktop.ui

import com.telronix.data.MediaItem
import com.telronix.data.ResumeRecord
import com.telronix.desktop.setWatched

suspend fun continuePageSetWatched(state: ShellState, item: MediaItem, record: ResumeRecord) {
    // Any exception from setWatched is caught and dropped, so the caller sees no failure.
    runCatching {
        setWatched(state.watched, state.settings, item, record.chatTitle, true)
    }
}
