/*
 * Wraps playHere in a callback with no arguments, bound to the engine, cast state, reopenAt holder
 * and attempt counter; each call passes those same objects to playHere.
 */
package com.telronix.desktop.player

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.telronix.desktop.cast.DesktopCast
import com.telronix.desktop.cast.SwitchingEngine

 internal fun playHereAction(
    engine: SwitchingEngine,
    castState: State<DesktopCast.State>,
    reopenAt: MutableState<Long?>,
    attempt: MutableIntState,
): () -> Unit =
    { playHere(engine, castState, reopenAt, attempt) }
