package com.telronix.desktop.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.telronix.data.AuthState
import com.telronix.data.Td
import kotlinx.coroutines.coroutineScope

// The shell root's joins: DesktopShell (Shell.kt) -> shellSurface (ShellSurface.kt) ->
// renderShellContent -> ShellContent (ShellContent.kt).

/** Everything under the shell's providers: the surface, and on it the content. */
@Composable
internal fun desktopShellContent(
    state: ShellState,
    player: @Composable (PlayRequest, () -> Unit) -> Unit,
    toasts: SnackbarHostState,
) = shellSurface(state, player, toasts)

@Composable
internal fun renderShellContent(
    state: ShellState,
    player: @Composable (PlayRequest, () -> Unit) -> Unit,
    toasts: SnackbarHostState,
) = ShellContent(state, player, toasts)

/**
 * Runs on every sign-in change: when the session ended (signed out here or elsewhere), the
 * player closes, the caches go and, back at sign-in, setup is armed again and the app lock
 * cleared ([ShellSessionEnded]). It reads the live state, as the cleanup may move it on.
 */
internal suspend fun desktopShellAuthEffect(state: ShellState, auth: AuthState) = coroutineScope {
    val live = object : State<AuthState> {
        override val value: AuthState get() = Td.auth.value
    }
    ShellSessionEnded(state, this, live)()
}
