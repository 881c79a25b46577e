/*
 * Shows the detail side sheet over the shell while ShellState.detail is non-null: a dimming scrim
 * fades in, and a sheet slides in from the right edge, or only fades if reduced motion is set. The
 * last request is kept so the sheet still has content while its exit animation plays. Back, a
 * click on the scrim and Escape inside the sheet all close it through state.closeDetail().
 * Keyboard focus goes to state.detailFocusRequester when it enters the sheet, but only while it is
 * open.
 */
package com.telronix.desktop.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.matchParentSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telronix.ui.components.SheetHost
import com.telronix.ui.components.rememberLessMotion
import com.telronix.ui.nav.BackHandler
import com.telronix.ui.theme.Tone

private const val FOCUS_TRIES = 10

private val DesktopSheetHost: SheetHost = SheetHost { request, openSlot, windowSize, content ->
    Surface(
        modifier = Modifier.fillMaxSize(),
        shape = RoundedCornerShape(0.dp),
        color = Tone.background,
    ) { content() }
}

/**
 * Example through sheetWidth: a 900dp window gives 600dp, and a 480dp window gives 480dp.
 */
private val SHEET_WIDTH = 600.dp

/** Side-sheet width for the given available width: SHEET_WIDTH, capped at the available width. */
fun sheetWidth(windowWidth: Dp): Dp = minOf(SHEET_WIDTH, windowWidth)

@Composable
fun BoxScope.DetailPaneHost(state: ShellState) {
    // Remember the last request so the exit animation keeps rendering content to fade out.
    val current = state.detail
    // A plain one-slot array, not Compose state, so writing to it during composition does not
    // cause another recomposition; remember keeps the same array across recompositions.
    val lastRequest = androidx.compose.runtime.remember { arrayOfNulls<DetailRequest>(1) }
    // Written only when a request is present, so once detail becomes null the slot still holds the
    // previous request.
    if (current != null) lastRequest[0] = current
    // After closing, current is null, so the request falls back to the remembered one while the
    // sheet animates out.
    val request = current ?: lastRequest[0]
    val open = current != null

    // Enabled only while open, so back presses are left alone when no sheet is shown.
    BackHandler(enabled = open, onBack = { state.closeDetail() })

    val reduceMotion = rememberLessMotion()
    // Used for the scrim in both directions and for the sheet whenever reduced motion is set.
    val fadeSpec = tween<Float>(durationMillis = 220)

    AnimatedVisibility(
        visible = open,
        modifier = Modifier.matchParentSize(),
        enter = fadeIn(animationSpec = fadeSpec),
        exit = fadeOut(animationSpec = fadeSpec),
    ) {
        // Translucent scrim: the screen stays faintly visible behind the sheet.
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.28f))
                .clickable(
                    interactionSource = null,
                    indication = null,
                    role = Role.Button,
                ) { state.closeDetail() },
        )
    }

    BoxWithConstraints(Modifier.matchParentSize()) {
        // The width follows the measured box width, so the sheet never exceeds the available
        // width.
        val width = sheetWidth(maxWidth)
        // The offset lambda returns fullWidth, so the sheet starts and ends a whole sheet width to
        // the right, fully off its right edge.
        AnimatedVisibility(
            visible = open,
            modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight().width(width),
            enter = if (reduceMotion) fadeIn(animationSpec = fadeSpec)
                    else slideInHorizontally(animationSpec = tween(280)) { fullWidth -> fullWidth },
            exit = if (reduceMotion) fadeOut(animationSpec = fadeSpec)
                   else slideOutHorizontally(animationSpec = tween(240)) { fullWidth -> fullWidth },
        ) {
            PaneSheet(
                state = state,
                request = request,
                open = open,
                modifier = Modifier.align(Alignment.CenterEnd).fillMaxHeight().width(width),
            )
        }
    }
}

/**
 * The overlay sheet: a Surface inside a focus group; Escape closes the sheet.
 */
@Composable
private fun PaneSheet(
    state: ShellState,
    request: DetailRequest?,
    open: Boolean,
    modifier: Modifier,
) {
    CoverWindowControls()
    val shape = RoundedCornerShape(0.dp)

    // Route focus into the sheet only while it is open.
    val sheetGroup = modifier.fillMaxHeight().focusProperties {
        // Applies only while open; the enter lambda sends focus that moves into the group to
        // detailFocusRequester.
        if (open) enter = { state.detailFocusRequester }
    }.focusGroup().onPreviewKeyEvent { event ->
        if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
            state.closeDetail()
            // Returning true consumes the Escape event, so it goes no further once the sheet is
            // closing.
            true
        } else {
            // Other keys are not consumed and pass on to the sheet content.
            false
        }
    }

    Surface(
        modifier = sheetGroup,
        shape = shape,
        color = Tone.background,
    ) {
        requestScopeShell(request)
    }
}
