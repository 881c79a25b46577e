package com.telronix.desktop.ui

import com.telronix.data.MediaItem
import com.telronix.data.VideoCorrections
import com.telronix.ui.browse.correctionFor

/**
 * Re-categorise this file alone, with no poster pick.
 */
internal suspend fun correctWithoutPick(state: ShellState, item: MediaItem) {
    // The null pick means no poster is chosen. runCatching swallows a failed correction.
    val settings = state.settings
    // Only this file's own files move; its sibling copies are left alone.
    runCatching { settings.correct(VideoCorrections.filesOf(item), correctionFor(null)) }
}
