/*
 * Moves [pager] to page [next] when invoked, and suspends until the scroll ends, so callers must
 * run it in a coroutine.
 */
package com.telronix.desktop.ui

import androidx.compose.foundation.pager.PagerState

internal class GoToPageAction(
    private val still: Boolean,
    private val pager: PagerState,
    private val next: Int,
) {
    // Jumps without animation when [still] is set.
    suspend operator fun invoke() {
        if (still) {
            pager.scrollToPage(next)
        } else {
            pager.animateScrollToPage(next)
        }
    }
}
