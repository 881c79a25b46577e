/*
 * Shows page content as a modal over the shell: a scrim covers the window, and a centered Surface
 * sized by modalSize holds the content. ModalPageHost follows ShellState.modalOpen. Clicking the
 * scrim calls closeModal, and so does the close action of the WindowChrome passed to the content.
 * On each open, focus moves into the Surface one frame after it is painted, and the Surface keeps
 * it inside. After a close, focus goes back to the page one frame later, unless a chat or the
 * player is open.
 */
package com.telronix.desktop.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.scaleIn
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.telronix.ui.browse.AddChatsState
import com.telronix.ui.components.localBottomChrome
import com.telronix.ui.components.rememberLessMotion
import com.telronix.ui.theme.FloatingTone
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.floatingBorder

private val MODAL_MAX_WIDTH = 1040.dp
private val MODAL_MAX_HEIGHT = 820.dp
private val MODAL_MARGIN = 40.dp
/**
 * Below either of these window sizes the modal fills the whole window.
 */
private val MODAL_FULL_BELOW_WIDTH = 1100.dp
private val MODAL_FULL_BELOW_HEIGHT = 700.dp

/**
 * For a 1280 by 800 window both limits are met, so the width is min(1040, 1280 - 80) = 1040, the
 * height is min(820, 800 - 80) = 720, and full is false. For a 1000 by 900 window the width is
 * under 1100, so the modal takes the full 1000 by 900 and full is true.
 */
fun modalSize(windowWidth: Dp, windowHeight: Dp): ModalSize = if (
    windowWidth >= MODAL_FULL_BELOW_WIDTH && windowHeight >= MODAL_FULL_BELOW_HEIGHT
) {
    ModalSize(
        width = minOf(MODAL_MAX_WIDTH, windowWidth - MODAL_MARGIN * 2),
        height = minOf(MODAL_MAX_HEIGHT, windowHeight - MODAL_MARGIN * 2),
        full = false,
    )
} else {
    ModalSize(windowWidth, windowHeight, true)
}

@Composable
fun ModalPageHost(
    state: ShellState,
    content: @Composable () -> Unit,
) {
    val open = state.modalOpen
    val stillMotion = rememberLessMotion()
    val requester = remember { FocusRequester() }
    val fade = tween<Float>(220)
    // Holds the previous value of open so the effect can spot a change from open to closed. It
    // starts false, so a first composition with the modal closed moves no focus.
    var wasOpen by remember { mutableStateOf(false) }

    LaunchedEffect(open) {
        // After the modal closes, hand focus back to the page unless a chat
        // or the player is still open.
        if (wasOpen && !open && state.openChat == null && state.nowPlaying == null) {
            // Waits one frame so the page gets focus only after the modal has left the screen.
            withFrameNanos { }
            state.focusPage()
        }
        // Updated after the check, so the check above always compares against the value from the
        // run before.
        wasOpen = open
    }

    AnimatedVisibility(
        visible = open,
        enter = fadeIn(fade) + if (stillMotion) EnterTransition.None else scaleIn(fade, 0.97f),
        exit = ExitTransition.None,
        modifier = Modifier.fillMaxSize(),
    ) {
        BoxWithConstraints(Modifier.fillMaxSize()) {
            val size = modalSize(maxWidth, maxHeight)

            // The scrim is declared before the Surface, so the Surface draws above it and only
            // clicks outside the modal close it. Passing null as the indication means no ripple is
            // shown.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(FloatingTone.scrim)
                    .clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                    ) { state.closeModal() },
            )

            Surface(
                modifier = Modifier
                    .align(Alignment.Center)
                    .width(size.width)
                    .height(size.height)
                    .focusRequester(requester)
                    // Keep focus inside the modal unless the player, the search palette, the
                    // choose-chats page (which opens over it from Settings), or setup or the tour
                    // started again from Settings is open.
                    .focusProperties {
                        onExit = { if (state.nowPlaying == null && !AddChatsState.open && !state.paletteOpen && !state.shellCovered) cancelFocusChange() }
                    }
                    // On TV arrows move the focus inside the modal as they do in the page.
                    .then(if (BigScreen.on) Modifier.arrowsMoveFocus() else Modifier)
                    .focusGroup(),
                shape = if (size.full) RoundedCornerShape(0.dp) else RoundedCornerShape(24.dp),
                color = Tone.background,
                border = if (size.full) null else floatingBorder(),
            ) {
                val outerChrome = LocalWindowChrome.current
                // Keyed on outerChrome and state, so it is rebuilt when either changes. When there
                // is no outer chrome it is null, and the content gets no window chrome either.
                // Otherwise it keeps the outer mode and gives the content a close action that
                // closes the modal.
                val modalChrome = remember(outerChrome, state) {
                    outerChrome?.let {
                        WindowChrome(
                            it.mode,
                            null,
                            null,
                            {},
                            { state.closeModal() },
                            { false },
                            true,
                        )
                    }
                }
                CompositionLocalProvider(
                    localBottomChrome provides 0.dp, // no bottom chrome inside the modal
                    LocalWindowChrome provides modalChrome,
                ) {
                    content()
                }
            }

            // Paint first, then take focus.
            LaunchedEffect(state.shellCovered) {
                // This effect runs on each open, since the content leaves composition on close, and
                // again once setup or the tour, started again from Settings, is over.
                if (state.shellCovered) return@LaunchedEffect
                withFrameNanos { }
                // runCatching drops a failed focus request, such as one made while the requester
                // is not attached, so the failure does not throw out of the effect.
                runCatching { requester.requestFocus(FocusDirection.Enter) }
            }
        }
    }
}
