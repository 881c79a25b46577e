/*
 * On disposal of the player effect, saves resume state for the media being left, skipping that
 * save when it equals neverOpened's first entry, then releases the media either way.
 */
package com.telronix.desktop.player

import androidx.compose.runtime.DisposableEffectResult
import com.telronix.data.SettingsStore
import com.telronix.data.WatchedStore
import com.telronix.desktop.cast.SwitchingEngine

internal class LeavingPlayerDisposable(
    private val leaving: PlayerMedia,
    private val neverOpened: Array<PlayerMedia>,
    private val engine: SwitchingEngine,
    private val watchedHere: Set<String>,
    private val markedHere: Set<String>,
    private val watched: WatchedStore,
    private val settings: SettingsStore,
) :
    DisposableEffectResult {
    override fun dispose() {
        // Requires a non-empty neverOpened array; only index 0 is compared, using equals.
        if (leaving != neverOpened[0]) {
            saveResume(watchedHere, markedHere, engine, watched, settings, leaving, engine.state.value, true)
        }
        leaving.release()
    }
}
