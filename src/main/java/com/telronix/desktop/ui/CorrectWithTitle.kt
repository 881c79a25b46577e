package com.telronix.desktop.ui

import com.telronix.data.MediaItem
import com.telronix.data.VideoCorrections

/**
 * Re-categorise after naming the work by hand. Only THIS file moves: its sibling
 * copies keep their own names.
 */
internal suspend fun correctWithTitle(state: ShellState, item: MediaItem, title: String) {
    val settings = state.settings
    // Only the title of each correction changes. runCatching swallows any failure.
    runCatching { settings.correct(VideoCorrections.filesOf(item)) { it.copy(title = title) } }
}
