package com.telronix.desktop.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch
import androidx.compose.ui.unit.dp
import com.telronix.data.NetworkStatus
import com.telronix.ui.browse.LinkRequests
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.theme.FloatingTone
import com.telronix.ui.theme.Tone

// The shell frame's glue that Browse (Browse.kt) and its page layer (ShellSurface.kt) call into.

/** The modal layer's page, under its own saved state so it reopens where it was left. */
@Composable
internal fun ModalContent(pages: SaveableStateHolder, page: Destination, shownPage: @Composable (Destination) -> Unit) =
    pages.SaveableStateProvider(page.name) { shownPage(page) }

/**
 * The connection warning: [ConnectionNotice.Offline] while the network is down, Reconnecting
 * while it is up but Telegram, once reached, is not. Reconnecting is never shown before the first
 * connection, so a slow start is left to the sign-in and loading screens. When a warning clears,
 * [onRecover] runs once.
 */
@Composable
internal fun rememberConnectionNotice(network: NetworkStatus, telegram: Boolean, onRecover: () -> Unit): ConnectionNotice {
    var reached by remember { mutableStateOf(false) }
    if (telegram) reached = true
    val notice = when {
        network == NetworkStatus.Offline -> ConnectionNotice.Offline
        reached && !telegram -> ConnectionNotice.Reconnecting
        else -> ConnectionNotice.Hidden
    }
    val recover by rememberUpdatedState(onRecover)
    var warned by remember { mutableStateOf(false) }
    LaunchedEffect(notice) {
        if (notice != ConnectionNotice.Hidden) warned = true
        else if (warned) { warned = false; recover() }
    }
    return notice
}

/** Back online: the open page reloads through its registered refresh action. */
internal suspend fun connectionRecovered(state: ShellState) {
    state.refreshAction?.invoke()
}

/** A small pill at the top saying the connection is gone or coming back. */
@Composable
internal fun ConnectionBanner(notice: ConnectionNotice, modifier: Modifier = Modifier) {
    val s = LocalStrings.current
    AnimatedVisibility(notice != ConnectionNotice.Hidden, modifier) {
        Surface(shape = RoundedCornerShape(50), color = FloatingTone.menu) {
            Text(
                if (notice == ConnectionNotice.Offline) s.onlineOffline else s.playerConnectingTelegram,
                Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                color = Tone.text,
            )
        }
    }
}

/** Plays the videos asked for from places that hold no shell ([LinkRequests]). */
@Composable
internal fun DesktopLinkHost(state: ShellState) {
    LaunchedEffect(state) { LinkRequests.requests.collect { state.openPlayer(it, false) } }
}

/** The shell's own notices: after a restart, a note that an update this app started didn't install. */
@Composable
internal fun ShellNotices(state: ShellState, modifier: Modifier = Modifier) {
    var failed by remember { mutableStateOf("") }
    LaunchedEffect(state) { failed = runCatching { shellFailedUpdate() }.getOrDefault("") }
    if (failed.isEmpty()) return
    Surface(modifier, shape = RoundedCornerShape(16.dp), color = FloatingTone.dialog) {
        Row(Modifier.padding(start = 16.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(failed, color = Tone.text)
            TextButton({ failed = "" }) { Text(LocalStrings.current.commonOk) }
        }
    }
}

// ShellSurface.kt's state reads, split out as in the rest of the decompiled shell.
internal fun isSetupPending(setupPending: State<Boolean>) = setupPending.value
internal fun <T> chatsUiState(chatsUi: State<T>): T = chatsUi.value
internal fun <T> currentAccount(account: State<T>): T = account.value
internal fun isPageFocused(pageFocused: MutableState<Boolean>) = pageFocused.value
internal fun setPageFocused(pageFocused: MutableState<Boolean>, focused: Boolean) { pageFocused.value = focused }

/** The desktop-only services, as the shipped wiring holds them ([DesktopExtras.live]). */
internal val ShellState.extras: DesktopExtras get() = DesktopExtras.live()

