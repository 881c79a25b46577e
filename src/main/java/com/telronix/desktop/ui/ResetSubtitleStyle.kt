package com.telronix.desktop.ui

import com.telronix.data.SettingsStore
import com.telronix.player.SubtitleStyle

// Puts the default subtitle style back.
suspend fun resetSubtitleStyle(settings: SettingsStore) {
    // A new SubtitleStyle() carries the constructor defaults and replaces the stored style.
    settings.setSubtitleStyle(SubtitleStyle())
}
