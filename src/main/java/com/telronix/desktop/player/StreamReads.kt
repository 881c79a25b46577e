package com.telronix.desktop.player

import java.util.concurrent.atomic.AtomicLong

/**
 * Process-wide count of stream reads delivered so far. Never reset.
 */
internal object StreamReads {
    /**
     * AtomicLong, so increments from concurrent reads are never lost and need no lock.
     */
    val delivered = AtomicLong()
}
