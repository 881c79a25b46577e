package com.telronix.desktop.ui

import kotlin.math.abs
import kotlin.math.sign

internal class SwipeSteps(
    private val threshold: Float = SWIPE_THRESHOLD,
    private val quietMs: Long = SWIPE_QUIET_MS,
) {
    private var sum = 0f
    private var last = Long.MIN_VALUE
    private var spent = false

    fun feed(
        delta: Float,
        atMs: Long,
    ): Int {
        // The first call, or a gap longer than quietMs, starts a new gesture, so the sum clears
        // and another step is allowed.
        if (last == Long.MIN_VALUE || atMs - last > quietMs) {
            sum = 0f
            spent = false
        }
        last = atMs
        if (spent || delta == 0f) return 0
        // A reversal starts a new sum, so a move the other way never nets out against an earlier push.
        if (sum != 0f && sign(sum) != sign(delta)) sum = 0f
        sum += delta
        if (abs(sum) < threshold) return 0
        // A gesture yields at most one step; later deltas return 0 until a quiet gap.
        spent = true
        val step = if (sum > 0f) 1 else -1
        sum = 0f
        return step
    }
}
