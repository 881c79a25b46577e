package com.telronix.desktop.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.coerceIn
import androidx.compose.ui.unit.dp
import com.telronix.ui.theme.FloatingTone
import com.telronix.ui.theme.Motion

// The right-side detail pane slides in from the edge as an overlay over the
// current screen. D-pad focus is kept inside it while it is open (any exit-focus
// that would drift behind the scrim is cancelled).
/** Panel width as a fraction of the available detail-host width. */
private const val PaneWidthFraction = 0.35f
/** Floor so the pane stays usable on very small windows. */
private val PaneMinWidth = 340.dp
/** Ceiling so it never becomes an unreadably wide second screen on large ones. */
private val PaneMaxWidth = 460.dp

/**
 * The scrim is drawn before the sheet so the sheet sits above it and receives its own clicks.
 */
@Composable
fun BoxScope.DetailPaneHost(state: ShellState) {
    // Non-null while a detail request is on the stack; null means the pane is closed.
    val shown: DetailRequest? = state.detail
    val open = shown != null
    // Skip the slide animation when reduced motion is requested.
    val still = Motion.reducedMotion
    // This uses the same duration and easing as the slide, so the fade and the slide finish
    // together.
    val fade = tween<Float>(220, 0, Motion.standard)
    // Translucent scrim over the whole host while the pane is open: dims the
    // content behind the sheet and swallows clicks, so clicking outside the
    // pane dismisses it.
    AnimatedVisibility(
        visible = open,
        modifier = Modifier.fillMaxSize(),
        enter = fadeIn(fade),
        exit = fadeOut(fade),
    ) {
        // The null indication shows no ripple on the scrim, and a click clears every stacked
        // detail, not just the top one.
        Box(
            Modifier
                .fillMaxSize()
                .background(FloatingTone.scrim)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                ) { state.closeAllDetails() },
        )
    }
    // Pin the sheet's width as a fraction of the host (with floor/ceiling).
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // For example, a 1200dp host gives 420dp, an 800dp host is raised to the 340dp floor, and
        // a 1600dp host is capped at 460dp.
        val width = sheetWidth(maxWidth)
        // Slide in from the right edge; reduced-motion collapses to a plain fade.
        val slide = tween<IntOffset>(220, 0, Motion.standard)
        // The slide covers only a tenth of the sheet's own width, so the sheet drifts in a short
        // way rather than crossing the whole screen.
        AnimatedVisibility(
            visible = open,
            modifier = Modifier.align(Alignment.CenterEnd),
            enter = fadeIn(fade) + if (still) EnterTransition.None else slideInHorizontally(slide) { it / 10 },
            exit = fadeOut(fade) + if (still) ExitTransition.None else slideOutHorizontally(slide) { it / 10 },
        ) {
            // The content lambda can still run while the exit animation plays after state.detail
            // has been cleared, so a null request composes nothing.
            shown?.let { req ->
                PaneSheet(state, req, open, Modifier.width(width))
            }
        }
    }
}

@Composable
private fun PaneSheet(state: ShellState, request: DetailRequest, open: Boolean, modifier: Modifier) {
    // The exit check reads state.detail at the moment focus moves, so once the pane is closed,
    // focus can leave freely.
    Box(
        modifier
            // Keep D-pad focus inside the open pane: cancel any focus move
            // that would exit it (e.g. toward the content behind the scrim), unless the search
            // palette or the player has opened over it.
            .focusProperties { onExit = { if (open && state.detail != null && !state.paletteOpen && state.nowPlaying == null) cancelFocusChange() } }
            // On a TV the remote's arrows move along the pane's actions, as in the page.
            .then(if (BigScreen.on) Modifier.arrowsMoveFocus() else Modifier),
    ) {
        // key(item.id) rebuilds the whole pane when navigating detail-to-detail.
        key(request.item.id) { DetailPane(state, request) }
    }
}

/**
 * Detail-pane width: a fixed fraction of the host width, clamped between a
 * usable floor and a ceiling so it stays comfortable at any window size.
 */
fun sheetWidth(available: Dp): Dp =
    (available * PaneWidthFraction).coerceIn(PaneMinWidth, PaneMaxWidth)
