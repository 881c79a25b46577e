package com.telronix.desktop.ui

import com.telronix.data.AppearanceSnapshot
import com.telronix.data.SettingsStore

/** Writes back a previously taken appearance snapshot. */
internal suspend fun restoreAppearance(settings: SettingsStore, taken: AppearanceSnapshot) {
    // Writes the snapshot back as given and leaves any undo state untouched.
    settings.restoreAppearance(taken)
}
