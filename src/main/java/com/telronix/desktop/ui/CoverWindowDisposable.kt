package com.telronix.desktop.ui

import androidx.compose.runtime.DisposableEffectResult

/** Decrements the chrome's cover count when the cover leaves composition. */
private class CoverWindowDisposable(
  private val chrome: WindowChrome,
) : DisposableEffectResult {
  override fun dispose() {
    // Pairs with one increment on composition, or the count drifts.
    chrome.covers--
  }
}
