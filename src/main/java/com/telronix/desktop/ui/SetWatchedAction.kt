package com.telronix.desktop.ui

import com.telronix.data.MediaItem
import com.telronix.desktop.setWatched

/**
 * Marks the item as watched or unwatched in the local watched store; a failure to save is
 * ignored.
 */
internal class SetWatchedAction(
    private val state: ShellState,
    private val item: MediaItem,
    private val title: String,
    private val mark: Boolean,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The failure is dropped without a toast, so callers cannot tell whether the mark was
        // saved.
        runCatching { setWatched(state.watched, state.settings, item, title, mark) }
    }
}
