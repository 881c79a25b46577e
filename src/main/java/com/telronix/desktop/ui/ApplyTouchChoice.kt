package com.telronix.desktop.ui

import com.telronix.data.SettingsStore

// Applies a chosen touch preset value to the touch prefs.
internal suspend fun applyTouchChoice(s: SettingsStore, choice: Float) {
    // Only edgePct changes; copy keeps every other touch pref as it was.
    s.updateTouchPrefs { it.copy(edgePct = choice) }
}
