package com.telronix.desktop.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import com.telronix.desktop.cast.SwitchingEngine
import com.telronix.desktop.os.FilePicker
import com.telronix.i18n.Messages

/** Lets the user pick a subtitle file and loads it, then restores focus. */
internal suspend fun playerLoadSubtitle(
    s: Messages,
    engine: SwitchingEngine,
    phase: MutableState<Phase>,
    flash: MutableState<Flash?>,
    focus: FocusRequester,
) {
    // A cancelled picker yields null, so nothing is loaded and the current subtitle state stays
    // untouched.
    FilePicker.open(
        s.playerLoadSubtitleFile,
        *SubtitleDrop.EXTENSIONS.toTypedArray(),
    )?.let { loadSubtitle(engine, phase, flash, it.path) }
    // Focus is restored whether or not a file was chosen.
    refocus(focus)
}
