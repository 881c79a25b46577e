/*
 * Bundles the engine, prefs and flash holder into an (Int) -> Unit callback, so a volume control
 * can pass a level straight through.
 */
package com.telronix.desktop.player

import androidx.compose.runtime.MutableState
import com.telronix.desktop.DesktopPrefs
import com.telronix.desktop.cast.SwitchingEngine

/** Forwards volume changes to [setVolume]. */
internal class VolumeSetter(
    private val engine: SwitchingEngine,
    private val prefs: DesktopPrefs,
    private val flash: MutableState<Flash?>,
) : (Int) -> Unit {
    override fun invoke(volume: Int) {
        // The level is forwarded unchanged, with no clamping or range check here.
        setVolume(engine, prefs, flash, volume)
    }
}
