package com.telronix.desktop.ui

import com.telronix.data.MediaItem
import com.telronix.desktop.setWatchLater
import com.telronix.i18n.Messages

/**
 * Toggles the item on the Watch Later list and reports the change; a failure to save is
 * ignored.
 */
internal class SetWatchLaterAction(
    private val state: ShellState,
    private val item: MediaItem,
    private val title: String,
    private val later: Boolean,
    private val toast: (String) -> Unit,
    private val messages: Messages,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // `later` is the current state, so the stored value is its negation.
        runCatching { setWatchLater(state.watched, item, title, !later) }
        // The toast reports the change even when saving failed.
        toast(
            if (later) messages.detailWatchLaterRemoved(item.title)
            else messages.detailWatchLaterAdded(item.title)
        )
    }
}
