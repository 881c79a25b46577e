/*
 * Pages a pager by hand with a mouse drag: each pointer move feeds a raw scroll delta into
 * [pager], and on release the pager settles on a page. That page is written to [target] before the
 * settle scroll is launched in [scope].
 */
package com.telronix.desktop.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerType
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SwipeGestureHandler(
    private val pager: PagerState,
    private val rtl: Boolean,
    private val count: Int,
    private val scope: CoroutineScope,
    private val target: MutableIntState,
    private val still: Boolean,
) {
    // Only mouse drags page the carousel; other pointer types are ignored.
    @Suppress("LongMethod")
    suspend fun AwaitPointerEventScope.handleGesture() {
        // With requireUnconsumed = false, the gesture still starts when another handler has
        // already consumed the press.
        val down = awaitFirstDown(requireUnconsumed = false)
        if (down.type != PointerType.Mouse) return
        var dragging = false
        var acc = 0f
        while (true) {
            val event = awaitPointerEvent()
            // The loop ends when the first pointer drops out of the event or is released.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            if (!change.pressed) break
            val dx = change.position.x - change.previousPosition.x
            acc += dx
            // Motion whose running total stays within the touch slop never scrolls; once the total
            // passes the slop, dragging stays on for the rest of the gesture.
            if (!dragging && abs(acc) > viewConfiguration.touchSlop) {
                dragging = true
            }
            if (dragging) {
                change.consume()
                // In a left-to-right layout, dragging right by 30 dispatches -30.
                pager.dispatchRawDelta(if (rtl) dx else -dx)
            }
        }
        if (dragging) {
            // Settle on the neighbouring page once it is more than 20% in view.
            val offset = pager.currentPageOffsetFraction
            val nearest = when {
                offset > DRAG_TURN -> (pager.currentPage + 1)
                offset < -DRAG_TURN -> (pager.currentPage - 1)
                else -> pager.currentPage
            }.coerceIn(0, count - 1)
            target.intValue = nearest
            scope.launch { ScrollToPageAction(still, pager, nearest).invoke() }
        }
    }
}
