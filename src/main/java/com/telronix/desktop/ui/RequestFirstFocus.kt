package com.telronix.desktop.ui

import androidx.compose.ui.focus.FocusRequester

// Chiede il focus al primo elemento, ignorando eventuali errori
private fun requestFirstFocus(first: FocusRequester) {
    // Any exception from requestFocus is swallowed, so focusing is best-effort.
    runCatching { first.requestFocus() }
}
