package com.telronix.desktop.ui

import androidx.compose.runtime.MutableState
import com.telronix.data.AppearanceSnapshot
import com.telronix.data.SettingsStore

/** Resets the appearance group and stores the snapshot it returns as the undo state. */
internal suspend fun resetAppearanceAndUpdate(
    settings: SettingsStore,
    undoState: MutableState<AppearanceSnapshot?>,
) {
    // Replaces any earlier undo snapshot, since the state holds only one value at a time.
    undoState.value = settings.resetAppearance()
}
