/*
 * Ends a Compose disposable effect by stopping desktop cast discovery, but only while the shared
 * menu-open state still reads true.
 */
package com.telronix.desktop.player

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.telronix.desktop.cast.DesktopCast

internal class CastButtonDisposableEffect(
    private val menuOpen: MutableState<Boolean>,
) : DisposableEffectResult {
    override fun dispose() {
        if (menuOpen.value) DesktopCast.discovery.stop()
    }
}
