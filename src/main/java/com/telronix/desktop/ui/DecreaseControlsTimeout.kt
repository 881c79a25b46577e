package com.telronix.desktop.ui

import com.telronix.data.SettingsStore
import com.telronix.player.TouchPrefs

/** Steps the controls timeout one entry down through the discrete [choices] list. */
private suspend fun decreaseControlsTimeout(settings: SettingsStore, choices: List<Long>) {
    // The copy keeps other touch prefs; only the timeout steps down.
    settings.updateTouchPrefs { it.copy(controlsTimeoutMs = TouchPrefs.step(choices, it.controlsTimeoutMs, -1)) }
}
