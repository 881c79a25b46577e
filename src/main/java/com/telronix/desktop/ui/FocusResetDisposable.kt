/*
 * On disposal, makes the player key route report that no page has focus.
 */
package com.telronix.desktop.ui

import androidx.compose.runtime.DisposableEffectResult
import com.telronix.desktop.player.PlayerKeyRoute

internal class FocusResetDisposable : DisposableEffectResult {
    override fun dispose() {
        PlayerKeyRoute.pageHasFocus = { false }
    }
}
