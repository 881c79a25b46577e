/*
 * Picks the desktop shell's main view from the auth flow and the app-lock state, then stacks the
 * connect banner, brand loader, proxy screen and message host over it inside one Box, so later
 * children draw above earlier ones. Auth changes run desktopShellAuthEffect, and the signed-in
 * flag runs desktopShellHoldEffect, which is given homeHoldOver so it can end the wait for the
 * home screen.
 */
package com.telronix.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telronix.data.AppLockSession
import com.telronix.data.AuthState
import com.telronix.data.Td
import com.telronix.ui.auth.rememberScanHold
import com.telronix.ui.browse.HomeFirstPaint
import com.telronix.ui.components.BrandLoaderHandOff
import com.telronix.ui.connect.ConnectBanner
import com.telronix.ui.connect.ProxyScreenHost
import com.telronix.ui.connect.ProxyScreenState
import com.telronix.ui.connect.SessionEndedNote
import com.telronix.ui.connect.signInBannerShown
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.lock.PinPad
import com.telronix.ui.lock.PinPurpose

// The shell's main content: the app-lock prompt, the signed-in or sign-in screens, the connect
// banner, the loader and the top message host.
@Composable
internal fun ShellContent(
    state: ShellState,
    player: @Composable (PlayRequest, () -> Unit) -> Unit,
    toasts: SnackbarHostState,
) {
    val auth by Td.auth.collectAsState()
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The screen choice uses the held value shownAuth, while the effect and the loader label
        // below read the raw auth, so the two can briefly differ.
        val shownAuth = rememberScanHold(auth)
        val signedIn = shownAuth == AuthState.Ready
        LaunchedEffect(auth) { desktopShellAuthEffect(state, auth) }
        // Starting from null keeps askOnOpen false until the settings flow first emits.
        val appLock by state.settings.appLock.collectAsState(null)
        val appUnlocked by AppLockSession.unlocked.collectAsState()
        // Lock-on-open: only asked once signed in.
        val askOnOpen = signedIn && appLock?.onOpen == true && !appUnlocked
        if (askOnOpen) {
            Box(Modifier.fillMaxSize().windowDrag(), contentAlignment = Alignment.TopStart) {
                // The pad stays up until AppLockSession.unlocked turns true, because askOnOpen is
                // recomputed from that flow on each recomposition.
                PinPad(
                    state.settings,
                    PinPurpose.Check,
                    LocalStrings.current.lockEnterForApp,
                    { pin -> onAppLockPinEntered(state, pin) },
                    onCancel = null,
                    screenReader = true,
                )
            }
        } else if (signedIn) {
            Browse(state, player)
        } else {
            SignInScreen(shownAuth)
            // The note and the banner share one position and are shown under opposite conditions,
            // so they never overlap.
            if (!signInBannerShown()) {
                SessionEndedNote(Modifier.align(Alignment.TopCenter).padding(start = 24.dp, top = 56.dp, end = 24.dp))
            }
        }
        val unreachable by Td.unreachable.collectAsState()
        // The connect banner: over the sign-in screen while its banner is up, or signed in while unreachable.
        val bannerUp = (!signedIn && signInBannerShown()) || (signedIn && unreachable)
        if (bannerUp) {
            // remember keeps one lambda instance across recompositions.
            val openSheet = remember { { ProxyScreenState.open = true } }
            ConnectBanner(openSheet, modifier = Modifier.align(Alignment.TopCenter).padding(start = 24.dp, top = 56.dp, end = 24.dp))
        }
        val homeHoldOver = remember { mutableStateOf(false) }
        LaunchedEffect(signedIn) { desktopShellHoldEffect(signedIn, homeHoldOver) }
        // For example, when signed in with no lock prompt, no ended hold and an unpainted home,
        // the loader shows loginGettingReady; it clears once either HomeFirstPaint.ready or
        // homeHoldOver becomes true.
        val holdForHome = signedIn && !askOnOpen && !homeHoldOver.value && !HomeFirstPaint.ready
        val loaderLabel = when {
            // Connecting or ChooseMethod wins over the home hold because it is checked first.
            auth == AuthState.Connecting || auth == AuthState.ChooseMethod -> LocalStrings.current.signinConnecting
            holdForHome -> LocalStrings.current.loginGettingReady
            else -> null
        }
        BrandLoaderHandOff(loaderLabel, Modifier.windowDrag()) { BrandMark() }
        // CoverWindowControls comes before ProxyScreenHost, so the host draws over it.
        if (ProxyScreenState.open) CoverWindowControls()
        ProxyScreenHost()
        // Kept clear of whichever bottom bar is taller.
        val island = maxOf(NavBarClearance, ChatBarClearance)
        TopMessageHost(toasts, modifier = Modifier.align(Alignment.BottomCenter).padding(start = 24.dp, end = 24.dp, bottom = island))
    }
}
