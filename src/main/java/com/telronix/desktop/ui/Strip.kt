/*
 * A horizontal lazy strip that can be scrolled with Shift+wheel and paged with chevron buttons
 * shown on hover. The wheel handler and both arrows move the same list state, and the arrows
 * launch their scrolls in the composable's coroutine scope. The row itself is laid out by
 * HomeStripRow inside WithinMargins. The chevrons sit in the same Box as an overlay and fade in
 * and out with the hover state.
 */
package com.telronix.desktop.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.telronix.ui.components.KeepAtStart
import com.telronix.ui.components.WithinMargins
import com.telronix.ui.components.rememberAheadListState
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.Motion
import kotlinx.coroutines.launch
import androidx.compose.runtime.rememberCoroutineScope

/**
 * The start margin is side and the end margin is side plus 8.dp; content is passed unchanged to
 * the row as its lazy item builder.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
internal fun Strip(side: Dp, content: LazyListScope.() -> Unit) {
    val strip = rememberAheadListState()
    strip.KeepAtStart()
    val scope = rememberCoroutineScope()
    val hover = remember { MutableInteractionSource() }
    val hovered by hover.collectIsHoveredAsState()
    // Read during composition, so the pointer handler uses the direction from the latest
    // composition to pick the scroll sign.
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl

    Box(
        // Shift+wheel scrolls the strip horizontally. The handler runs in
        // Initial so it sees the scroll before the enclosing scrollable does.
        Modifier
            .hoverable(hover)
            .onPointerEvent(PointerEventType.Scroll, PointerEventPass.Initial) { event ->
                if (!event.keyboardModifiers.isShiftPressed) return@onPointerEvent
                // A change that is already consumed has scrolled something else.
                if (event.changes.any { it.isConsumed }) return@onPointerEvent
                // Fold both axes, as the shifted delta may arrive in either slot.
                val delta = event.changes.fold(0f) { sum, change -> sum + change.scrollDelta.y + change.scrollDelta.x }
                // A zero sum leaves the event unconsumed, so the enclosing scrollable still gets
                // it; for example, two changes of 2 and -2 cancel out.
                if (delta != 0f) {
                    // scrollBy suspends, so it runs in the scope; in right-to-left layouts a delta
                    // of 3 becomes -3.
                    scope.launch { strip.scrollBy(if (rtl) -delta else delta) }
                    // Consuming every change in the Initial pass keeps later handlers, such as the
                    // parent scroller, from acting on the same wheel step.
                    event.changes.forEach(PointerInputChange::consume)
                }
            },
    ) {
        WithinMargins(side, side + 8.dp) {
            HomeStripRow(strip, side, content)
        }

        // Overlay, so the chevrons float over the cards without reflowing them.
        val shown by animateFloatAsState(if (hovered) 1f else 0f, Motion.standard(150), label = "stripArrows")
        // While the fade runs after hover ends, the arrows stay composed with falling alpha; at 0
        // they leave composition.
        if (shown > 0f) {
            // One page step: 80% of the viewport width, read at click time.
            val page = remember(strip) { { strip.layoutInfo.viewportSize.width * PAGE_SHARE } }
            // The back arrow is omitted when the strip cannot scroll backward; the forward arrow
            // follows the same rule for forward scrolling.
            if (strip.canScrollBackward) {
                // The click lambda is remembered on scope, strip and page, so it keeps the same
                // identity across recompositions.
                StripArrow(
                    TmIcons.chevronLeft, LocalStrings.current.homeRowScrollBack,
                    Modifier.align(Alignment.CenterStart).padding(start = 8.dp),
                    alpha = shown,
                    onClick = remember(scope, strip, page) { { scope.launch { strip.scrollStripBack(page) } } },
                )
            }
            if (strip.canScrollForward) {
                StripArrow(
                    TmIcons.chevronRight, LocalStrings.current.homeRowScrollOn,
                    Modifier.align(Alignment.CenterEnd).padding(end = 8.dp),
                    alpha = shown,
                    onClick = remember(scope, strip, page) { { scope.launch { strip.scrollStripForward(page) } } },
                )
            }
        }
    }
}
