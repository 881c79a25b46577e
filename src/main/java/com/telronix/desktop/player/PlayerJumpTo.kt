package com.telronix.desktop.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.telronix.desktop.cast.SwitchingEngine
import com.telronix.player.SeekUndo

/** Jumps playback to the given position. */
internal data class PlayerJumpTo(
    val seekUndo: SeekUndo,
    val liveStatus: State<PlaybackStatus?>,
    val engine: SwitchingEngine,
    val status: State<PlaybackStatus?>,
    val undoOffer: MutableState<SeekUndo.Offer?>,
    val resumedFrom: MutableState<Long?>,
) : (Long) -> Unit {
    /**
     * liveStatus and status share a type, so swapping them would still compile; argument
     * order must match jumpTo.
     */
    override fun invoke(position: Long) = jumpTo(
        seekUndo,
        liveStatus,
        engine,
        status,
        undoOffer,
        resumedFrom,
        position,
    )
}
