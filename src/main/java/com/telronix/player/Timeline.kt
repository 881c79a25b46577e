package com.telronix.player

import kotlin.math.abs

/** A stretch that playback repeats: from [aMs] to [bMs]; with [bMs] null only its start is set. */
data class AbLoop(val aMs: Long, val bMs: Long? = null) {
    companion object {
        /**
         * One press of the A-B key at [positionMs]: the first sets A, the second sets B, the third
         * clears the loop. A B at or before A starts over with A at the position.
         */
        fun step(current: AbLoop?, positionMs: Long): AbLoop? = when {
            current == null -> AbLoop(positionMs)
            current.bMs != null -> null
            positionMs > current.aMs -> current.copy(bMs = positionMs)
            else -> AbLoop(positionMs)
        }
    }
}

/** A chapter of the media, as the container names it. */
data class Chapter(val title: String, val startMs: Long)

/** Offers a way back after a long jump, so a mistyped time or wrong bookmark costs nothing. */
class SeekUndo(private val minJumpMs: Long = 30_000L) {
    /** Going back to [backToMs], the position before the jump to [jumpedToMs]. */
    data class Offer(val backToMs: Long, val jumpedToMs: Long)

    /** An offer for a jump of at least [minJumpMs] either way; null for a short hop. */
    fun offer(fromMs: Long, toMs: Long): Offer? = Offer(fromMs, toMs).takeIf { abs(toMs - fromMs) >= minJumpMs }
}

/** Reads the go-to-time dialog's text. */
object TimeEntry {
    private val CLOCK = Regex("""(\d{1,3})(?::(\d{1,2}))?(?::(\d{1,2}))?""")

    /**
     * The position [text] names, or null when it names none inside the media:
     * `1:02:03` and `12:30` are clock times, a bare `45` is minutes, `+30` or `-1:00` move from
     * [positionMs] (clamped to the media), and `50%` is a share of [durationMs]. Without a known
     * duration (0) any absolute time is taken.
     */
    fun parse(text: String, durationMs: Long, positionMs: Long): Long? {
        val t = text.trim().replace(" ", "")
        if (t.isEmpty()) return null
        if (t.endsWith("%")) {
            val share = t.dropLast(1).toDoubleOrNull()?.takeIf { it in 0.0..100.0 } ?: return null
            return if (durationMs > 0) (durationMs * share / 100).toLong() else null
        }
        val sign = when (t[0]) { '+' -> 1; '-' -> -1; else -> 0 }
        val ms = clockMs(if (sign != 0) t.substring(1) else t, relative = sign != 0) ?: return null
        if (sign != 0) {
            val target = (positionMs + sign * ms).coerceAtLeast(0)
            return if (durationMs > 0) target.coerceAtMost(durationMs) else target
        }
        return ms.takeIf { durationMs <= 0 || it <= durationMs }
    }

    /** A bare number is minutes, or seconds when it is a relative step. */
    private fun clockMs(t: String, relative: Boolean): Long? {
        val m = CLOCK.matchEntire(t) ?: return null
        val parts = m.groupValues.drop(1).filter { it.isNotEmpty() }.map { it.toLong() }
        if (parts.drop(1).any { it >= 60 }) return null
        val seconds = when (parts.size) {
            1 -> if (relative) parts[0] else parts[0] * 60
            2 -> parts[0] * 60 + parts[1]
            else -> parts[0] * 3600 + parts[1] * 60 + parts[2]
        }
        return seconds * 1000
    }
}
