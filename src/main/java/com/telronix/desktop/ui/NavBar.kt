package com.telronix.desktop.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.telronix.data.Account
import com.telronix.ui.components.LocalBottomChrome

/**
 * The frame every screen sits inside. When [barShown], it also holds the bottom
 * nav bar (phone/desktop) or the top bar (TV) and the profile popover.
 *
 * [content] is the active destination.
 */
@Composable
internal fun NavFrame(
    state: ShellState,
    update: NavUpdate?,
    account: Account?,
    modifier: Modifier = Modifier,
    barShown: Boolean = true,
    content: @Composable () -> Unit,
) {
    // Read on each composition; a change in BigScreen.on switches the bar type, the spacer and the
    // focus handling together.
    val tv = BigScreen.on

    // The picture button's X as reported by the bar; NaN until the bar first
    // places it.
    var pictureX by remember { mutableFloatStateOf(Float.NaN) }

    // A remote has no Tab, so on TV the bar's tab for the page shown takes the focus at start, after
    // a page change and once setup or the tour no longer cover the shell; a modal page takes it itself.
    if (tv) LaunchedEffect(state.destination, state.shellCovered) {
        if (!state.destination.isModal() && !state.shellCovered) runCatching { state.tvBar.requesterFor(navPlaceOf(state)).requestFocus() }
    }

    Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // TV reserves room for its top bar unless the bar is drawn over the art;
            // the bottom bar floats over the content instead.
            if (tv && barShown && !state.tvBar.overArt) {
                Spacer(
                    Modifier
                        .fillMaxWidth()
                        .height(TV_BAR_HEIGHT),
                )
            }
            // weight(1f) gives the page whatever height is left after the optional TV spacer, so
            // it never runs under the top bar.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    // The page's own focus region. On TV and under a modal it is a
                    // focus group that restores its last focused child.
                    .focusRequester(state.pageFocus)
                    // On TV an arrow no control takes moves the focus that way, out to the bar too.
                    .then(if (tv) Modifier.arrowsMoveFocus() else Modifier)
                    .then(
                        if (tv || state.destination.isModal()) {
                            Modifier
                                .focusRestorer()
                                .focusGroup()
                        } else {
                            Modifier
                        },
                    ),
            ) {
                // Only the floating bottom bar needs clearance handed down to content. The TV top
                // bar is cleared by the spacer above, so TV always gets 0.dp here.
                val bottomClearance = if (barShown && !tv) NavBarClearance else 0.dp
                CompositionLocalProvider(LocalBottomChrome provides bottomClearance) {
                    content()
                }
            }
        }

        // The else branch closes the popover each time the frame becomes barless, because
        // LaunchedEffect(Unit) restarts whenever that branch re-enters composition.
        if (barShown) {
            // This frame's left edge in the window, subtracted from the picture X
            // when placing the popover.
            var frameX by remember { mutableFloatStateOf(0f) }

            // frameX stays 0 until this box is first placed, so for that first pass the popover
            // offset equals the raw picture X.
            Box(
                Modifier
                    .fillMaxSize()
                    .onGloballyPositioned { frameX = it.positionInWindow().x },
            ) {
                // Exactly one bar is drawn: the TV top bar or the bottom nav bar, never both.
                if (tv) {
                    TvTopBar(
                        state = state,
                        update = update,
                        account = account,
                        onPicturePlaced = { pictureX = it },
                        modifier = Modifier.align(Alignment.TopStart),
                    )
                }
                if (!tv) {
                    NavBar(
                        state = state,
                        update = update,
                        account = account,
                        modifier = Modifier.align(Alignment.BottomCenter),
                        onPicturePlaced = { pictureX = it },
                    )
                }
                // The profile popover, anchored on the picture button; on TV it sits
                // below the top bar.
                val density = LocalDensity.current
                // pictureX stays NaN until the bar first reports it, so px is NaN on the first
                // frames and the popover gets no usable anchor before then.
                ProfilePopover(
                    scope = this,
                    state = state,
                    update = update,
                    // The picture button's X relative to this frame.
                    px = with(density) { (pictureX - frameX).toDp() },
                    topInset = if (tv) TV_BAR_HEIGHT else null,
                )
            }
        } else {
            // Barless screens have no bar to anchor the popover, so it is closed.
            LaunchedEffect(Unit) { state.profileOpen = false }
        }
    }
}
