package com.telronix.desktop.ui

import com.telronix.data.SettingsStore
import com.telronix.player.TouchPrefs

/** Steps the controls timeout one entry up through the discrete [choices] list. */
private suspend fun increaseControlsTimeout(settings: SettingsStore, choices: List<Long>) {
    // The copy keeps every other touch preference; only the timeout steps up.
    settings.updateTouchPrefs { it.copy(controlsTimeoutMs = TouchPrefs.step(choices, it.controlsTimeoutMs, 1)) }
}
