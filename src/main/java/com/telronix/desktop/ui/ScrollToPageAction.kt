/*
 * Scrolls [pager] to [page] when invoked, and suspends until the scroll ends; it is the settle
 * step launched after a mouse drag.
 */
package com.telronix.desktop.ui

import androidx.compose.foundation.pager.PagerState

internal class ScrollToPageAction(
    private val still: Boolean,
    private val pager: PagerState,
    private val page: Int,
) {
    // Jumps without animation when [still] is set.
    suspend operator fun invoke() {
        if (still) {
            pager.scrollToPage(page)
        } else {
            pager.animateScrollToPage(page)
        }
    }
}
