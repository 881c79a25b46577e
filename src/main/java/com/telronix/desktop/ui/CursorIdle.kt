package com.telronix.desktop.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay

/**
 * Idle tracking for the cursor and chrome: after [idleMs] without motion,
 * [hidden] becomes true. Any motion restores it instantly, while key presses
 * hide it right away.
 */
class CursorIdle(
    private val idleMs: Long = CURSOR_IDLE_MS,
    private val now: () -> Long = { System.nanoTime() / 1_000_000 },
) {
    var hidden by mutableStateOf(false)
        private set

    private var lastMove = now()
    private var lastAt: Offset? = null
    // Conflated, so moves made while hidden collapse into one pending wake, and trySend never
    // suspends.
    private val wake = Channel<Unit>(Channel.CONFLATED)

    /** Motion only counts when the position actually changed. */
    fun moved(at: Offset) {
        if (lastAt == at) return
        lastAt = at
        lastMove = now()
        if (hidden) hidden = false
        wake.trySend(Unit)
    }

    fun keyed() {
        hidden = true
    }

    /** The watchdog loop — own it in a [kotlinx.coroutines.coroutineScope]/LaunchedEffect. */
    suspend fun run() {
        while (true) {
            if (hidden) {
                // Parks until the next move, so the loop does not spin while hidden.
                wake.receive()
            } else {
                // Recomputed on each pass because moves during the delay push lastMove on. For
                // example, with idleMs 3000 and the last move 1200 ms ago, it sleeps 1800.
                val left = idleMs - (now() - lastMove)
                if (left > 0) delay(left) else hidden = true
            }
        }
    }
}
