package com.telronix.ui.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.telronix.data.AuthState
import kotlinx.coroutines.delay

/** How long the QR plate stays up once the phone has scanned it. */
internal const val SCAN_HOLD_MS = 1_000L

/**
 * The sign-in state to show for [auth]. When the QR code is left (the phone scanned it), the
 * plate stays up for [SCAN_HOLD_MS], so the viewer sees the scan land instead of a screen that
 * blinks away mid-glance; every other change shows at once.
 */
@Composable
fun rememberScanHold(auth: AuthState): AuthState {
    var shown by remember { mutableStateOf(auth) }
    LaunchedEffect(auth) {
        if (shown is AuthState.Qr && auth !is AuthState.Qr) delay(SCAN_HOLD_MS)
        shown = auth
    }
    // A new QR link replaces the old one on this frame; the hold is only for leaving the plate.
    return if (shown is AuthState.Qr && auth is AuthState.Qr) auth else shown
}
