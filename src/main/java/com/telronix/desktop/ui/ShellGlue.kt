package com.telronix.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.input.pointer.PointerEvent
import com.telronix.data.AppLockSession
import com.telronix.ui.components.BrandLockup
import com.telronix.ui.components.BrandSize
import kotlinx.coroutines.coroutineScope

// The small pieces the shell's root (Shell.kt, ShellContent.kt, ShellSurface.kt) calls into.

/**
 * A press anywhere on the shell. The mouse's back button goes back, like Escape (on X11 the side
 * buttons arrive renumbered as back and forward, see `X11SideScroll`).
 */
@OptIn(ExperimentalComposeUiApi::class)
internal fun handlePointerEvent(state: ShellState, scope: AwaitPointerEventScope, event: PointerEvent) {
    if (event.button == PointerButton.Back) state.backStack.back()
}

/** Once signed in, lets the home loader give way after a while even if Home never paints. */
internal suspend fun desktopShellHoldEffect(signedIn: Boolean, homeHoldOver: MutableState<Boolean>) = coroutineScope {
    ShellHomeHoldOver(signedIn, homeHoldOver)(this)
}

/** The app-lock PIN was entered at launch: the app, and with it Settings, is open for this run. */
internal fun onAppLockPinEntered(state: ShellState, pin: String) {
    AppLockSession.unlock()
    state.settingsUnlocked = true
}

/** The PIN was entered for Settings. */
internal fun onLockPinEntered(state: ShellState, pin: String) {
    state.settingsUnlocked = true
}

/** The brand over the full-window loader. */
@Composable
internal fun BrandMark() = BrandLockup(BrandSize.Large, tagline = false)
