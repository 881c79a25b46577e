/*
 * Renders the home screen's featured picks as a paged, auto-advancing carousel, with a crossfading
 * backdrop behind the slides. It remembers its place by pick key rather than index, so the same
 * pick stays showing when the list is replaced. A progress Animatable times auto-advance; it
 * restarts on each settled page and freezes while any pause signal holds. Drag, wheel, arrow keys,
 * arrow buttons and dots all write one shared arrowTarget and then scroll the pager, wrapping
 * around at both ends. Repeated input therefore adds up from the last requested page, not from the
 * page still in motion.
 */
package com.telronix.desktop.ui

import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.telronix.data.FeaturedPick
import com.telronix.data.MediaItem
import com.telronix.ui.browse.CarouselDots
import com.telronix.ui.browse.HERO_PILL_HEIGHT
import com.telronix.ui.browse.SeriesWatch
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.online.PrefetchTitleLogos
import com.telronix.ui.theme.Motion
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.rememberReducedMotion
import kotlin.math.abs
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Full-bleed featured carousel: one pick per page, backdrop art crossfading
 * behind a horizontal pager, auto-advancing every 6 s (paused while hovered,
 * focused, dragged, or for 4 s after a touch). Arrows and the page dots sit
 * together at the bottom end.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun FeaturedCarousel(
    picks: List<FeaturedPick>?, height: Dp, side: Dp,
    watch: SeriesWatch,
    chatTitle: (Long) -> String,
    onPlay: (MediaItem) -> Unit,
    onDetails: (FeaturedPick) -> Unit,
    modifier: Modifier = Modifier,
    topFade: Dp? = null,
) {
    Box(modifier.fillMaxWidth().height(height)) {
        // A null list means the picks are still loading, so only the skeleton shows. An empty list
        // leaves a blank box of the given height.
        if (picks == null) {
            FeaturedSkeleton(side)
            return@Box
        }
        if (picks.isEmpty()) return@Box
        val strings = LocalStrings.current
        val count = picks.size
        // Long-lived effects and the pager key lambda read the newest list through this, without
        // restarting when picks changes.
        val latest by rememberUpdatedState(picks)
        // Track the current pick by key so the page survives changes to the list.
        var currentKey by remember { mutableStateOf(picks.first().key) }
        // If currentKey is no longer in the list, indexOfFirst returns -1 and the pager opens on
        // page 0.
        val pager = rememberPagerState(
            initialPage = picks.indexOfFirst { it.key == currentKey }.coerceAtLeast(0),
        ) { count }
        // Keep the tracked key in sync with the settled page.
        LaunchedEffect(pager) {
            // This uses settledPage, not currentPage, so pages passed over mid-swipe never
            // overwrite the key. getOrNull covers a list that has shrunk under the pager.
            snapshotFlow { pager.settledPage }.collect { page ->
                latest.getOrNull(page)?.let { currentKey = it.key }
            }
        }
        // When the list changes, follow the current pick to its new index.
        LaunchedEffect(picks) {
            // Say the tracked pick was at index 2 and the new list puts one pick in front of it:
            // target becomes 3 and the pager jumps there without animation. If the pick was
            // removed, target is -1 and the pager stays where it is.
            val target = picks.indexOfFirst { it.key == currentKey }
            if (target >= 0 && target != pager.currentPage) pager.scrollToPage(target)
        }
        val logos = remember(picks) { picks.map { it.item to it.isShow } }
        // The current page is passed along with the full list so logo prefetching can centre on
        // what is showing.
        PrefetchTitleLogos(logos, pager.currentPage)
        // Either the platform setting or the app-wide Motion flag turns off auto-advance and
        // animated page changes.
        val reduced = rememberReducedMotion() || Motion.reduced
        val interaction = remember { MutableInteractionSource() }
        val hovered by interaction.collectIsHoveredAsState()
        val dragged by pager.interactionSource.collectIsDraggedAsState()
        // Pause signals: hover, focus anywhere inside, dragging, and a recent
        // touch (a 4 s pause).
        var focusedWithin by remember { mutableStateOf(false) }
        // Whether the carousel itself (not a descendant) owns focus; Enter and
        // Space only act on this.
        var focused by remember { mutableStateOf(false) }
        // 0 means no touch yet. Each new timestamp restarts the effect below and cancels the
        // previous delay, so the pause always counts from the latest touch.
        var lastTouch by remember { mutableStateOf(0L) }
        var touchPause by remember { mutableStateOf(false) }
        LaunchedEffect(lastTouch) {
            if (lastTouch == 0L) return@LaunchedEffect
            touchPause = true
            delay(TOUCH_ARROWS_MS)
            touchPause = false
        }
        // Any pause signal freezes the progress sweep at its current width;
        // resuming continues from there, and a page change snaps it to 0.
        val auto = count > 1 && !reduced
        val paused = hovered || focusedWithin || dragged || touchPause
        // Fraction, from 0 to 1, of the advance interval already used up on the current page.
        val progress = remember { Animatable(0f) }
        // Starting at -1 forces the first run to reset progress for whatever page settled first.
        var progressPage by remember { mutableIntStateOf(-1) }
        val settled = pager.settledPage
        val scope = rememberCoroutineScope()
        // When the effect restarts because of a pause, animateTo is cancelled and the progress
        // value keeps the point it had reached.
        LaunchedEffect(settled, paused, auto, count) {
            if (progressPage != settled) {
                progress.snapTo(0f)
                progressPage = settled
            }
            if (!auto || paused) return@LaunchedEffect
            // For example, if the pause came at 0.4, resuming gives remaining 0.6, and the sweep
            // runs for 60% of ADVANCE_MS at the same speed as before.
            val remaining = (1f - progress.value).coerceIn(0f, 1f)
            progress.animateTo(
                targetValue = 1f,
                animationSpec = tween((ADVANCE_MS * remaining).toInt(), easing = LinearEasing),
            )
            // The scroll runs in the composable's own scope because the settled-page change it
            // causes restarts this effect, which would cancel a scroll launched from inside it.
            // The modulo wraps the last page back to 0.
            scope.launch { pager.animateScrollToPage((settled + 1) % count) }
        }
        // Arrow target follows the settled page.
        var arrowTarget by remember { mutableIntStateOf(pager.currentPage) }
        LaunchedEffect(settled) { arrowTarget = settled }
        // Folds any integer into the range 0 to count-1, even negative ones. With count 5, target
        // -1 gives 4 and target 5 gives 0. arrowTarget is set before the scroll starts, so quick
        // repeated presses step on from the page last asked for.
        val go: (Int) -> Unit = { target ->
            val next = ((target % count) + count) % count
            arrowTarget = next
            scope.launch {
                if (reduced) pager.scrollToPage(next) else pager.animateScrollToPage(next)
            }
        }
        val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
        val swipe = remember { SwipeSteps() }
        val owner = remember { FocusRequester() }
        val ring = Tone.accent
        var boxWidth by remember { mutableIntStateOf(0) }
        // After a resize, snap a pager left between pages back onto its page
        // once it is at rest.
        LaunchedEffect(boxWidth) {
            // This only runs when the pager is at rest, so it never interrupts a drag or animation
            // in progress. A width of 0 means the box has not been measured yet.
            if (boxWidth > 0 && !pager.isScrollInProgress &&
                pager.currentPageOffsetFraction != 0f) pager.scrollToPage(pager.currentPage)
        }
        Box(
            Modifier.fillMaxSize()
                .onSizeChanged { boxWidth = it.width }
                .hoverable(interaction)
                // Drag-to-swipe: one page per gesture past the touch slop.
                .pointerInput(count, rtl) {
                    if (count < 2) return@pointerInput
                    awaitEachGesture {
                        // requireUnconsumed = false lets a gesture that starts on a child, such as
                        // a button, still count as a swipe.
                        val down = awaitFirstDown(requireUnconsumed = false)
                        var dx = 0f
                        while (true) {
                            // Only the pointer that started the gesture is followed. Horizontal
                            // movement is summed until that pointer lifts or disappears.
                            val change = awaitPointerEvent().changes
                                .firstOrNull { it.id == down.id } ?: break
                            if (!change.pressed) break
                            dx += change.positionChange().x
                        }
                        // Movement under the touch slop counts as a tap and does not change the
                        // page.
                        if (abs(dx) < viewConfiguration.touchSlop) return@awaitEachGesture
                        // In left-to-right layouts, a leftward drag (negative dx) moves forward.
                        // Under RTL the direction is mirrored. With count 3 and arrowTarget 2, a
                        // forward drag wraps to page 0.
                        val forward = if (rtl) dx > 0f else dx < 0f
                        val next = ((arrowTarget + if (forward) 1 else -1) % count + count) % count
                        arrowTarget = next
                        scope.launch {
                            if (reduced) pager.scrollToPage(next) else pager.animateScrollToPage(next)
                        }
                    }
                }
                .onPointerEvent(PointerEventType.Press, PointerEventPass.Initial) { event ->
                    if (event.changes.any { it.type == PointerType.Touch }) {
                        // This runs in the Initial pass so touches are seen before children
                        // consume them. Only touch pointers start the pause, not mouse presses.
                        lastTouch = System.currentTimeMillis()
                    }
                }
                // Horizontal wheel / trackpad scroll steps through the pages.
                .onPointerEvent(PointerEventType.Scroll, PointerEventPass.Initial) { event ->
                    if (count < 2) return@onPointerEvent
                    // Wheel and trackpad input goes through SwipeSteps, together with the event
                    // time. A nonzero result is added to arrowTarget as a page step. The delta is
                    // negated under RTL so scrolling keeps its visual direction.
                    val change = event.changes.firstOrNull() ?: return@onPointerEvent
                    val dx = change.scrollDelta.x
                    val step = swipe.feed(if (rtl) -dx else dx, change.uptimeMillis)
                    if (step != 0) go(arrowTarget + step)
                }
                .onFocusChanged { focusedWithin = it.hasFocus }
                .onPreviewKeyEvent { ev ->
                    if (ev.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // RTL mirrors which arrow advances the physical page.
                    val back = if (rtl) Key.DirectionRight else Key.DirectionLeft
                    val on = if (rtl) Key.DirectionLeft else Key.DirectionRight
                    when {
                        // Returning true consumes the arrow key, so descendants and focus
                        // traversal never see it.
                        count > 1 && (ev.key == back || ev.key == on) -> {
                            go(arrowTarget + if (ev.key == on) 1 else -1)
                            // Pull focus back to the carousel itself when the
                            // key came from a focused descendant.
                            if (!focused) owner.requestFocus()
                            true
                        }
                        // Only while the carousel itself owns focus.
                        focused && (ev.key == Key.Enter ||
                            ev.key == Key.NumPadEnter) -> {
                            // Enter opens details for the page currently shown, not for
                            // arrowTarget.
                            latest.getOrNull(pager.currentPage)?.let(onDetails)
                            true
                        }
                        // Space plays the current pick.
                        focused && ev.key == Key.Spacebar -> {
                            // The pick and watch are passed to playTarget, and its result is what
                            // gets played.
                            latest.getOrNull(pager.currentPage)?.let { onPlay(playTarget(it, watch)) }
                            true
                        }
                        else -> false
                    }
                }
                .focusRequester(owner)
                .onFocusChanged { focused = it.isFocused }
                .focusable()
                .semantics {
                    contentDescription = strings.featured
                    // Page numbers are one-based for accessibility services.
                    stateDescription = strings.pageOf(pager.currentPage + 1, count)
                }
                .drawWithContent {
                    drawContent()
                    // The focus ring is drawn after the content so it sits on top. It appears only
                    // when the carousel itself holds focus.
                    if (focused) drawRect(ring, style = Stroke(width = 2.dp.toPx()))
                },
        ) {
            // The backdrop follows currentPage, so it starts fading as soon as the pager passes
            // the midpoint, before the page settles.
            Crossfade(
                targetState = latest.getOrNull(pager.currentPage),
                modifier = Modifier.fillMaxSize(),
                animationSpec = Motion.standard(400),
                label = "featuredBackdrop",
            ) { pick -> if (pick != null) FeaturedBackdrop(pick, chatTitle, topFade ?: TOP_FADE) }
            // Slides are keyed by pick key, so their state moves with them when the list is
            // reordered. One neighbour on each side stays composed, ready for swipes.
            HorizontalPager(
                state = pager,
                modifier = Modifier.fillMaxSize(),
                beyondViewportPageCount = 1,
                key = { latest[it].key },
            ) { page ->
                latest.getOrNull(page)?.let { pick ->
                    FeaturedSlide(
                        pick, side, watch, chatTitle, onPlay, onDetails,
                        active = page == pager.currentPage,
                    )
                }
            }
            // Arrows around the page dots; the arrows show on hover, focus or
            // a recent touch.
            Row(
                modifier = Modifier.align(Alignment.BottomEnd)
                    // Lift by half the pill/arrow height difference so the
                    // arrows centre on the dots pill.
                    .padding(end = side,
                        bottom = PAGE_FOOT +
                            (HERO_PILL_HEIGHT - ARROW_SIZE) / 2),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Dragging on its own does not reveal the arrows. A touch reveals them only until
                // touchPause clears.
                val showArrows = count > 1 && (hovered || focusedWithin || touchPause)
                if (count > 1) ArrowSlot(showArrows) {
                    CarouselArrow(forward = false, label = strings.previous) { go(arrowTarget - 1) }
                }
                // Choosing a dot goes through go, so it updates arrowTarget and respects reduced
                // motion just like the arrows.
                CarouselDots(
                    pages = count, current = pager.currentPage,
                    onSelect = { go(it) },
                )
                if (count > 1) ArrowSlot(showArrows) {
                    CarouselArrow(forward = true, label = strings.next) { go(arrowTarget + 1) }
                }
            }
        }
    }
}
