package com.telronix.desktop.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester

/**
 * Scrolls the list to [index], waits a frame for it to compose, then focuses it; a failure to
 * focus is ignored.
 */
internal suspend fun scrollAndFocus(
    listState: LazyListState,
    index: Int,
    requesters: List<FocusRequester>
) {
    listState.scrollToItem(index)
    // Until the row is composed its requester may be unattached, and requestFocus would throw.
    withFrameNanos {}
    // An index outside requesters also fails inside runCatching and is ignored.
    runCatching { requesters[index].requestFocus() }
}
