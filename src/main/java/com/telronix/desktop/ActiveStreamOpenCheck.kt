package com.telronix.desktop

import com.telronix.desktop.player.ActiveStreams

/**
 * Whether the stream with the given id is still open.
 */
private class ActiveStreamOpenCheck(private val streams: ActiveStreams) : (Int) -> Boolean {
    /**
     * Asks ActiveStreams on every call, so the answer reflects the stream's state at call time.
     */
    override fun invoke(streamId: Int) = streams.isOpen(streamId)
}
