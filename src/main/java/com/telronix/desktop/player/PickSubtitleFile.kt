/*
 * Lets the user pick a local subtitle file, limited to the known subtitle extensions, loads it
 * into the engine, then hands keyboard focus back to the player.
 */
package com.telronix.desktop.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import com.telronix.desktop.cast.SwitchingEngine
import com.telronix.desktop.os.FilePicker
import com.telronix.i18n.Messages

 internal suspend fun pickSubtitleFile(
    messages: Messages,
    engine: SwitchingEngine,
    phase: MutableState<Phase>,
    flash: MutableState<Flash?>,
    focus: FocusRequester,
) {
    FilePicker.open(messages.playerLoadSubtitleFile, *SubtitleDrop.EXTENSIONS.toTypedArray())?.let {
        loadSubtitle(engine, phase, flash, it.path)
    }
    // Runs even when the picker is cancelled.
    refocus(focus)
}
