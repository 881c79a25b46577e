package com.telronix.desktop

import com.telronix.desktop.player.ActiveStreams
import kotlinx.coroutines.delay

/** Suspends until no stream session is open, polling every 100 ms. */
suspend fun awaitStreamsClosed() {
    // There is no timeout, so this waits as long as any id stays open; cancelling the coroutine
    // ends the wait at delay.
    while (ActiveStreams.openIds().isNotEmpty()) delay(100)
}
