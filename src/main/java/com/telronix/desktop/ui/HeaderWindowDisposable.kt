package com.telronix.desktop.ui

import androidx.compose.runtime.DisposableEffectResult

/** Decrements the chrome's header count when the header leaves composition. */
private class HeaderWindowDisposable(
  private val chrome: WindowChrome,
) : DisposableEffectResult {
  override fun dispose() {
    // Pairs with one increment on composition, or the count drifts.
    chrome.headers--
  }
}
