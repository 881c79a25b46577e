package com.telronix.desktop.ui

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import com.telronix.data.FeaturedPick
import com.telronix.i18n.Messages
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The featured carousel's height: a share of the width, capped by a share of the height,
 * and never below [MIN_HEIGHT].
 */
fun featuredHeight(width: Dp, height: Dp): Dp =
    (width * FEATURED_WIDTH_SHARE).coerceAtMost(height * FEATURED_HEIGHT_SHARE).coerceAtLeast(MIN_HEIGHT)

internal fun latestOf(latest: State<List<FeaturedPick>>): List<FeaturedPick> {
    return latest.value
}
private fun currentKeyOf(currentKey: MutableState<String>): String {
    return currentKey.value
}
internal fun setCurrentKey(currentKey: MutableState<String>, value: String) {
    currentKey.value = value
}
private fun hoveredOf(hovered: State<Boolean>): Boolean {
    return hovered.value
}
private fun draggedOf(dragged: State<Boolean>): Boolean {
    return dragged.value
}
private fun focusedWithinOf(focusedWithin: MutableState<Boolean>): Boolean {
    return focusedWithin.value
}
private fun setFocusedWithin(focusedWithin: MutableState<Boolean>, value: Boolean) {
    focusedWithin.value = value
}
private fun focusedSelfOf(focusedSelf: MutableState<Boolean>): Boolean {
    return focusedSelf.value
}
private fun setFocusedSelf(focusedSelf: MutableState<Boolean>, value: Boolean) {
    focusedSelf.value = value
}
private fun touchedAtOf(touchedAt: MutableState<Long>): Long {
    return touchedAt.value
}
private fun setTouchedAt(touchedAt: MutableState<Long>, value: Long) {
    touchedAt.value = value
}
private fun touchShownOf(touchShown: MutableState<Boolean>): Boolean {
    return touchShown.value
}
private fun setTouchShown(touchShown: MutableState<Boolean>, value: Boolean) {
    touchShown.value = value
}
private fun progressPageOf(progressPage: MutableIntState): Int {
    return progressPage.intValue
}
private fun setProgressPage(progressPage: MutableIntState, value: Int) {
    progressPage.intValue = value
}
private fun targetOf(target: MutableIntState): Int {
    return target.intValue
}
internal fun setTarget(target: MutableIntState, value: Int) {
    target.intValue = value
}
private fun frameWidthOf(frameWidth: MutableIntState): Int {
    return frameWidth.intValue
}
private fun setFrameWidth(frameWidth: MutableIntState, value: Int) {
    frameWidth.intValue = value
}
private fun featuredLatestResumable(latestResumable: State<List<FeaturedPick>>): List<FeaturedPick> {
    return latestResumable.value
}
private fun decidedOf(decided: MutableState<List<FeaturedPick>>): List<FeaturedPick> {
    return decided.value
}
private fun setDecided(decided: MutableState<List<FeaturedPick>>, list: List<FeaturedPick>) {
    decided.value = list
}
/**
 * Moves the carousel to [page], wrapping past the last slide back to the first and before the
 * first to the last, and brings the pager there.
 */
private fun goToPage(
    count: Int,
    scope: CoroutineScope,
    target: MutableIntState,
    still: Boolean,
    pager: PagerState,
    page: Int
) {
    // Wraps one step past either end, so with count 5, page -1 becomes 4 and page 5 becomes 0.
    val next = (page + count) % count
    // The target is set before the scroll starts, so a later wheel step adds to it rather than to
    // a page the pager is still moving towards.
    setTarget(target, next)
    scope.launch {
        // When still is true the pager jumps with no animation.
        if (still) pager.scrollToPage(next) else pager.animateScrollToPage(next)
    }
}
private fun syncFrameWidth(frameWidth: MutableIntState, size: IntSize) {
    // The width is kept in pixels.
    setFrameWidth(frameWidth, size.width)
}
/**
 * Stamps [touchedAt] with the current time whenever a touch-screen pointer is involved in the event.
 */
private fun onTouchPointer(touchedAt: MutableState<Long>, scope: AwaitPointerEventScope, event: PointerEvent) {
    if (event.changes.any { it.type == PointerType.Touch }) {
        // The stamp comes from a monotonic clock in nanoseconds, so it can only be compared with
        // other System.nanoTime values.
        setTouchedAt(touchedAt, System.nanoTime())
    }
}
/**
 * Turns the carousel on a horizontal wheel/trackpad scroll. Scrolls without a horizontal part, or
 * with a larger vertical part, are left alone; handled ones are consumed.
 */
private fun onSwipePointer(
    count: Int,
    steps: SwipeSteps,
    rtl: Boolean,
    go: (Int) -> Unit,
    target: MutableIntState,
    scope: AwaitPointerEventScope,
    event: PointerEvent
) {
    // With fewer than two slides there is nothing to turn, and the event is left unconsumed for
    // outer scrollables.
    if (count < 2) return
    // Only the first pointer feeds the step filter.
    val change = event.changes.firstOrNull() ?: return
    val delta = change.scrollDelta
    // A tie between the vertical and horizontal parts counts as horizontal, so a delta of (3, 3)
    // turns the carousel.
    if (delta.x == 0f || abs(delta.y) > abs(delta.x)) return
    // Every change is consumed so that enclosing scrollables do not also react to the same scroll.
    event.changes.forEach { it.consume() }
    // Flip only the horizontal sense under RTL.
    val deltaX = if (rtl) -delta.x else delta.x
    // A zero from the filter means no page step yet.
    val step = steps.feed(deltaX, change.uptimeMillis)
    // Steps add to the stored target, so quick swipes add up while an animation is still running.
    if (step != 0) go(targetOf(target) + step)
}
// Tracks whether focus is anywhere inside the carousel.
private fun onFocusWithin(focusedWithin: MutableState<Boolean>, focus: FocusState) {
    setFocusedWithin(focusedWithin, focus.hasFocus)
}
// Tracks whether the carousel itself holds focus.
private fun onFocusSelf(focusedSelf: MutableState<Boolean>, focus: FocusState) {
    setFocusedSelf(focusedSelf, focus.isFocused)
}
private fun describePage(s: Messages, pager: PagerState, count: Int, semantics: SemanticsPropertyReceiver) {
    // currentPage counts from zero, so the first slide of 5 is announced as page 1 of 5.
    semantics.contentDescription = s.homeFeaturedPage(pager.currentPage + 1, count)
}
