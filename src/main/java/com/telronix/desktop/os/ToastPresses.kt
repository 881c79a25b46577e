package com.telronix.desktop.os

import com.telronix.platform.Logger
import java.util.LinkedHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Maps the press ids handed to toasts to the callbacks that were registered when they were shown.
 */
object ToastPresses {

    const val SCHEME = "telronix"

    private const val PREFIX = "telronix:press/"

    /** How many pending presses are kept; the oldest is dropped beyond this. */
    private const val KEPT = 64

    private val next = AtomicLong()
    /**
     * Insertion-ordered, so registering the 65th pending press drops the oldest one.
     */
    private val waiting = object : LinkedHashMap<Long, () -> Unit>() {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, () -> Unit>?) = size > KEPT
    }

    fun register(action: () -> Unit): String {
        val id = next.incrementAndGet()
        synchronized(waiting) { waiting[id] = action }
        return PREFIX + id
    }

    /** True when the arguments named a press this instance is waiting on. */
    fun handle(args: List<String>): Boolean {
        val id = args.firstNotNullOfOrNull { arg ->
            val s = arg.trim().removeSuffix("/")
            if (!s.startsWith(PREFIX, ignoreCase = true)) return@firstNotNullOfOrNull null
            s.substring(PREFIX.length).toLongOrNull()
        } ?: return false
        // Removing the entry makes each press run at most once; a repeat returns false.
        val action = synchronized(waiting) { waiting.remove(id) } ?: return false
        // The action runs outside the lock; a throwing action is logged and still counts as
        // handled.
        runCatching { action() }.onFailure { Logger.w("ToastPresses", "toast press failed: ${it.message}") }
        return true
    }
}
