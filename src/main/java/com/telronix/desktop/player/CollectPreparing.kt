package com.telronix.desktop.player

import androidx.compose.runtime.MutableState

/** Mirrors the media's preparing text into the loading phase. */
internal suspend fun collectPreparing(current: MutableState<PlayerMedia?>, phase: MutableState<Phase>) {
    // The media is read once here; null labels leave the phase unchanged.
    readMedia(current).preparing.collect { label ->
        if (label != null) setPhase(phase, Phase.Loading(label))
    }
}
