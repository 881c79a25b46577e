package com.telronix.desktop.player

import kotlin.test.Test
import kotlin.test.assertEquals

class SeekMathTest {
    /** Minutes and seconds under an hour, hours in front from then on; negatives read as 0. */
    @Test
    fun writesClockTimes() {
        assertEquals("0:00", SeekMath.clock(-5_000))
        assertEquals("1:05", SeekMath.clock(65_999))
        assertEquals("1:02:03", SeekMath.clock(3_723_000))
    }
}
