package com.telronix.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.LocalWindowExceptionHandlerFactory
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowState

import com.telronix.i18n.Messages
import com.telronix.ui.components.EmptyArt
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.Tone

/**
 * A window keyed by the recovery generation, so that a recovery recreates it, with exceptions routed to
 * the recovery's handler factory.
 */
@OptIn(androidx.compose.ui.ExperimentalComposeUiApi::class)
@Composable
fun RecoveringWindow(
    recovery: WindowRecovery,
    onCloseRequest: () -> Unit,
    state: WindowState,
    title: String,
    undecorated: Boolean,
    icon: Painter?,
    onPreviewKeyEvent: (KeyEvent) -> Boolean,
    onKeyEvent: (KeyEvent) -> Boolean,
    content: @Composable FrameWindowScope.() -> Unit,
) {
    // Keying on the generation makes Compose dispose this window and compose a fresh one whenever
    // the generation changes, so a recovery starts from a clean window rather than the crashed
    // one.
    key(recovery.generation) {
        // Provided inside the key, so every recreated window routes its exceptions to the
        // recovery's factory instead of the default handler.
        CompositionLocalProvider(LocalWindowExceptionHandlerFactory provides recovery.factory) {
            Window(
                onCloseRequest = onCloseRequest,
                state = state,
                title = title,
                icon = icon,
                undecorated = undecorated,
                onPreviewKeyEvent = onPreviewKeyEvent,
                onKeyEvent = onKeyEvent,
                content = content,
            )
        }
    }
}

/**
 * The shell, OR — once the window has crashed — a failure card. Never both. The recovery screen offers
 * "try again", "open Settings" and "send the log".
 *
 * @param onTryAgain / @param onSettings run first, then the guard is reset.
 */
@Composable
fun ShellOrFailure(
    recovery: WindowRecovery,
    onTryAgain: () -> Unit,
    onSettings: () -> Unit,
    shell: @Composable () -> Unit,
) {
    // Read once, so the null check and the branch see the same value.
    val failure = recovery.failure
    // While a failure is set, the shell is not composed at all and its state is dropped. The
    // wrapped actions are remembered per callback and recovery, and run the caller's action before
    // resetting the guard.
    if (failure == null) shell() else WindowFailureCard(
        remember(onTryAgain, recovery) { { onTryAgain(); recovery.tryAgain() } },
        remember(onSettings, recovery) { { onSettings(); recovery.tryAgain() } },
    )
}

/**
 * The glyph gives the error a distinct shape that isn't its colour.
 * Every control is focus-reachable and operable from the keyboard and TV remote, and the primary
 * "Try again" takes the focus on appearance — on a TV there is no pointer to put it anywhere.
 */
@Composable
fun WindowFailureCard(
    onTryAgain: () -> Unit,
    onSettings: () -> Unit,
) {
    val s = LocalStrings.current
    val tryAgainFocus = remember { FocusRequester() }

    Centred {
        EmptyArt(TmIcons.Warning, Modifier.padding(bottom = 4.dp), tint = Tone.Danger)
        Text(s.errorsScreenFailedTitle, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        Text(s.errorsScreenFailed, color = Tone.Muted, textAlign = TextAlign.Center)

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The requester is attached here so the effect below has a target; without it there
            // would be nothing to focus.
            Button(onClick = onTryAgain, modifier = Modifier.focusRequester(tryAgainFocus)) {
                Text(s.commonTryAgain)
            }
            OutlinedButton(onClick = onSettings) { Text(s.navSettings) }
        }

        SendLogsActions()
    }

    // Once, on entry: move the focus to "Try again" so a remote has something highlighted.
    LaunchedEffect(Unit) {
        // The focus request can throw too; a failure is ignored.
        runCatching { tryAgainFocus.requestFocus() }
    }
}
