package com.telronix.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.staticCompositionLocalOf
import com.telronix.ui.components.LocalRemoteArrows
import com.telronix.ui.components.LocalSheetHost
import com.telronix.ui.components.LocalToastHost
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.lock.PinPad
import com.telronix.ui.lock.PinPurpose
import com.telronix.ui.nav.LocalBackStack

/**
 * True while the video surface is drawn behind a page, so that page must leave its
 * background transparent to let the video through. Defaults to `false`
 * ([staticCompositionLocalOf]), so pages keep their opaque background unless it is provided.
 */
val LocalVideoBehindPage = staticCompositionLocalOf { false }

/** Delay before shell housekeeping runs, in milliseconds. */
internal const val HOUSEKEEPING_DELAY_MS = 20_000L


/**
 * Root of the desktop UI: provides the shell back stack, the toast host, the sheet host and the
 * remote-arrow flag ([BigScreen]) to every page.
 */
@Composable
fun DesktopShell(state: ShellState, player: @Composable (PlayRequest, () -> Unit) -> Unit) {
    // Remembered so queued toasts survive recomposition of the shell.
    val toasts = androidx.compose.runtime.remember { androidx.compose.material3.SnackbarHostState() }
    val fm = androidx.compose.ui.platform.LocalFocusManager.current
    // SideEffect runs only after a composition commits, so state.focusManager always holds the
    // focus manager of the latest applied composition, for use by non-composable code.
    androidx.compose.runtime.SideEffect { state.focusManager = fm }
    androidx.compose.runtime.CompositionLocalProvider(
        LocalBackStack provides state.backStack,
        LocalToastHost provides toasts,
        LocalSheetHost provides DesktopSheetHost,
        LocalRemoteArrows provides BigScreen.on,
    ) { desktopShellContent(state, player, toasts) }
}


/**
 * Gates the Settings page: while an app-lock PIN is set and this settings session hasn't been
 * unlocked yet, render the shared [PinPad] instead of [content].
 */
@Composable
internal fun LockedSettings(state: ShellState, content: @Composable () -> Unit) {
    val lock by state.settings.appLock.collectAsState(initial = null)
    // Nothing is shown until the saved lock state has been read.
    val l = lock ?: return
    // With no PIN set, settings count as unlocked; keyed on pinSet so it runs only when that changes.
    androidx.compose.runtime.LaunchedEffect(l.pinSet) {
        if (!l.pinSet) state.settingsUnlocked = true
    }
    // Checking pinSet here as well shows content on the first frame, before the effect above has
    // set settingsUnlocked.
    if (!l.pinSet || state.settingsUnlocked) { content(); return }
    PinPad(
        state.settings, PinPurpose.Check, LocalStrings.current.lockEnterForSettings,
        onEntered = { pin -> onLockPinEntered(state, pin) },
        onBack = { if (state.modalOpen) state.closeModal() else state.go(Destination.Home) },
    )
}
