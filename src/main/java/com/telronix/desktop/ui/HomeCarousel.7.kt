package com.telronix.desktop.ui

import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telronix.data.FeaturedPick
import com.telronix.i18n.Messages
import com.telronix.ui.browse.SeriesWatch
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.Focus
import com.telronix.ui.theme.FocusVisibility
import kotlin.math.abs

/** Top fade of the backdrop when the carousel is given none. */
private val TOP_FADE = 0.dp

/**
 * Draws the focus ring around the carousel when it is focused itself, but
 * only while [FocusVisibility.visible] is true.
 */
private fun Modifier.drawFocusRing(ring: Color, isFocusedSelf: () -> Boolean): Modifier =
    drawWithContent {
        // Content first, so the ring is drawn over it.
        drawContent()
        if (isFocusedSelf() && FocusVisibility.visible) {
            // A stroke is centred on its path, so insetting by half its width keeps the whole ring
            // inside the bounds.
            val stroke = Focus.ring.toPx()
            drawRect(
                color = ring,
                topLeft = Offset(stroke / 2, stroke / 2),
                size = Size(size.width - stroke, size.height - stroke),
                style = Stroke(width = stroke),
            )
        }
    }

/**
 * Backdrop content for the shown pick: draws [FeaturedBackdrop] while there
 * is a pick, nothing otherwise.
 */
@Composable
private fun FeaturedPickSlot(
    shown: FeaturedPick?,
    chatTitle: (Long) -> String,
    topFade: Dp?,
) {
    if (shown != null) FeaturedBackdrop(shown, chatTitle, topFade ?: TOP_FADE)
}

/** Stable [HorizontalPager] key for the page at [index]: the pick's key, or the index while empty. */
private fun pageKey(latest: List<FeaturedPick>, index: Int): Any = latest.getOrNull(index)?.key ?: index

/**
 * One pager page. The pages don't slide: each is moved back by its scroll
 * distance and crossfades instead, fully transparent half a page away.
 */
@Composable
private fun PagerScope.FeaturedPagerPage(
    pager: PagerState,
    page: Int,
    picks: List<FeaturedPick>,
    side: Dp,
    watch: SeriesWatch,
    chatTitle: (Long) -> String,
    onPlay: (FeaturedPick) -> Unit,
    onDetails: (FeaturedPick) -> Unit,
) {
    // No pick at this index draws an empty page.
    val pick = picks.getOrNull(page) ?: return
    // Signed distance from the settled position: 0 = on screen, ±1 = one
    // page away. Read inside graphicsLayer so the transition animates
    // without recomposing.
    val offset = { (pager.currentPage - page) + pager.currentPageOffsetFraction }
    FeaturedPage(
        pick = pick,
        side = side,
        watch = watch,
        chatTitle = chatTitle,
        onPlay = onPlay,
        onDetails = onDetails,
        isCurrent = page == pager.currentPage,
        modifier =
            Modifier.graphicsLayer {
                val o = offset()
                // Adding o × width cancels the pager's own shift, so every page within one page of
                // the settle point stays in place; past that it is off screen and left alone.
                translationX = if (abs(o) < 1f) o * size.width else 0f
                // Alpha falls twice as fast as the offset, so o = 0.25 gives 0.5 and any |o| ≥ 0.5
                // gives 0; the outgoing and incoming pages never both show at full strength.
                alpha = (1f - abs(o).coerceIn(0f, 1f) * 2f).coerceIn(0f, 1f)
            },
    )
}

/** Arrow button that moves the carousel one page back from the current target. */
@Composable
private fun ScrollBackButton(
    s: Messages,
    go: (Int) -> Unit,
    target: MutableIntState,
) {
    // Counting from the target rather than the current page lets repeated presses during an
    // animation add up.
    ArrowButton(TmIcons.ArrowBack, s.homeRowScrollBack) { go(target.intValue - 1) }
}

private val navigateTo: ((Int) -> Unit) -> (Int) -> Unit = { go -> { page -> go(page) } }

/** Arrow button that moves the carousel one page on from the current target. */
@Composable
private fun ScrollForwardButton(
    s: Messages,
    go: (Int) -> Unit,
    target: MutableIntState,
) {
    ArrowButton(TmIcons.ArrowForward, s.homeRowScrollOn) { go(target.intValue + 1) }
}
