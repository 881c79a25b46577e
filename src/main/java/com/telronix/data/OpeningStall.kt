package com.telronix.data

import dev.g000sha256.tdl.dto.ConnectionState
import dev.g000sha256.tdl.dto.ConnectionStateReady
import dev.g000sha256.tdl.dto.ConnectionStateUpdating

/**
 * When a video that is opening (or buffering) counts as stuck: first the stream gets a nudge (a
 * fresh connection), and if nothing moves for longer the player offers its way out.
 */
object OpeningStall {
    /** Why nothing arrives: no connection to Telegram at all, or one too slow. */
    enum class Reason { NoLine, Slow }

    /** Quiet this long, the stream is nudged. */
    const val NUDGE_MS = 8_000L

    /** Quiet this long, the stall panel shows. */
    const val STALL_MS = 20_000L

    /** Whether a stream quiet since [lastMoved] is due its nudge; a complete download never is. */
    fun nudgeDue(complete: Boolean, lastMoved: Long, now: Long): Boolean = !complete && now - lastMoved >= NUDGE_MS

    /** Whether a player [waiting] for data, quiet since [lastMoved], is stuck. */
    fun stalled(waiting: Boolean, complete: Boolean, lastMoved: Long, now: Long): Boolean =
        waiting && !complete && now - lastMoved >= STALL_MS

    /**
     * [link] is TDLib's connection state: connected (or fetching updates) means the line is
     * merely slow; an unknown state is not blamed on the line.
     */
    fun reason(link: ConnectionState?): Reason =
        if (link == null || link is ConnectionStateReady || link is ConnectionStateUpdating) Reason.Slow else Reason.NoLine
}
