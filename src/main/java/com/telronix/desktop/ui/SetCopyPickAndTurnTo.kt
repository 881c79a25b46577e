package com.telronix.desktop.ui

import com.telronix.data.MediaItem

/**
 * Persist [chosen] as this work's chosen copy, then resume on it. A failed write
 * does not stop the resume.
 */
internal suspend fun setCopyPickAndTurnTo(state: ShellState, request: DetailRequest?, chosen: MediaItem) {
    // runCatching swallows a failed write, so the resume below still runs.
    runCatching { state.settings.setCopyPick(chosen) }
    request?.let { turnTo(state, it, chosen) }
}
