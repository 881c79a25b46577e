package com.telronix.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos

/**
 * Pull keyboard focus onto the search field while searching. The focus request waits for the
 * next frame and any failure is ignored.
 */
suspend fun focusSearch(searching: MutableState<Boolean>, state: ShellState) {
    if (!readSearching(searching)) return
    // Wait one frame so the field exists before focus is requested.
    withFrameNanos { }
    // A failed focus request is dropped silently.
    runCatching { state.searchFocus.requestFocus() }
}
