/*
 * Bundles the engine, prefs, playback status and flash holder into a no-argument callback, so a
 * mute action can be passed wherever a () -> Unit is expected.
 */
package com.telronix.desktop.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.telronix.desktop.DesktopPrefs
import com.telronix.desktop.cast.SwitchingEngine

/** Forwards mute toggles to [toggleMute]. */
internal class MuteToggler(
    private val engine: SwitchingEngine,
    private val prefs: DesktopPrefs,
    private val status: State<PlaybackStatus>,
    private val flash: MutableState<Flash?>,
) : () -> Unit {
    override fun invoke() {
        // The State holder itself is passed, not a snapshot, so toggleMute sees whatever status it
        // holds at click time.
        toggleMute(engine, prefs, status, flash)
    }
}
