package com.telronix.desktop.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.abs

/**
 * Card sizes for the home rows: cards sized down to the width
 * with a peek — a card and a bit of the next is always visible,
 * so a row clearly scrolls instead of leaving the canvas half-empty. [card] — the base
 * size, [wide] — base·1.25, [poster] — base·0.75, each fitted to the width.
 */
internal data class CardSizes(val card: Dp, val wide: Dp, val poster: Dp, private val available: Dp) {

    /**
     * n cards take n·width plus (n−1) gaps. Adding one gap to available makes the division count
     * whole cards. The result is never below 1.
     */
    fun columnsFor(width: Dp): Int = ((available + CARD_GAP) / (width + CARD_GAP)).toInt().coerceAtLeast(1)

    companion object {
        fun of(base: Dp, available: Dp, peek: Boolean = true): CardSizes = CardSizes(
            fit(available, peek, base),
            fit(available, peek, base * CONTINUE_SHARE),
            fit(available, peek, base * POSTER_SHARE),
            available,
        )

        /** Card width by the number of columns: with a peek — fill plus a bit of the next one. */
        private fun widthFor(available: Dp, peek: Boolean, slice: Float, columns: Int): Dp =
            (available - CARD_GAP * (columns - (if (peek) 0 else 1))) / (columns + slice)

        /**
         * The width closest to the base but without empty space to the right: a card
         * shrinks (down to base·0.75) or is stretched to fill the width instead of
         * leaving a gap.
         */
        private fun fit(available: Dp, peek: Boolean, size: Dp): Dp {
            // A width that is not yet measured yields the requested size unchanged.
            if (available <= 0.dp) return size
            val slice = if (peek) PEEK else 0f
            // Subtracting slice reserves 0.3 of a card for the peek before flooring.
            val fits = (((available + CARD_GAP) / (size + CARD_GAP)) - slice).toInt().coerceAtLeast(1)
            // Two candidate column counts give widths on either side of the base; the closest
            // one wins.
            val candidates = listOf(fits, fits + 1).map { widthFor(available, peek, slice, it) }
            // Shrinking never goes below three-quarters of the requested size. When that floor
            // applies, the row can overflow the width.
            return candidates.minBy { abs((it - size).value) }.coerceAtLeast(size * 0.75f)
        }
    }
}
