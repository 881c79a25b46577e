package com.telronix.desktop.ui

import com.telronix.data.UiScale
import kotlin.math.min
import kotlin.math.roundToInt

// Scale factor for the TV layout, derived from the window size and the user's scale setting.
object TvScale {
    // The reference room size the layout is fitted to.
    const val ROOM_WIDTH: Float = 1200f
    const val ROOM_HEIGHT: Float = 675f

    // The fit at this size caps the scale.
    const val MIN_WIDTH: Float = 960f
    const val MIN_HEIGHT: Float = 600f

    // Room fit times the user's factor, capped by the corner fit, floored at 1 and rounded to steps of 0.05; an empty size falls back to the user's factor.
    fun factor(
        widthDp: Float,
        heightDp: Float,
        scale: UiScale,
    ): Float {
        // Before the window has a size, dividing would give 0, so the user's factor is used as is.
        if (widthDp <= 0f || heightDp <= 0f) return scale.factor
        val room = min(widthDp / ROOM_WIDTH, heightDp / ROOM_HEIGHT) * scale.factor
        val corner = min(widthDp / MIN_WIDTH, heightDp / MIN_HEIGHT)
        // The floor wins over the cap, so 800x500 gives 1. At 1920x1080 with factor 1.25, room 2.0
        // is capped by corner 1.8.
        return (room.coerceAtMost(corner).coerceAtLeast(1f) * 20f).roundToInt() / 20f
    }
}
