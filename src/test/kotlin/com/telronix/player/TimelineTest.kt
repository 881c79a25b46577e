package com.telronix.player

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class TimelineTest {
    private val hour = 3_600_000L

    /** Clock times, bare minutes, steps from the position and shares of the length. */
    @Test
    fun parsesTypedTimes() {
        assertEquals(3_723_000, TimeEntry.parse("1:02:03", 2 * hour, 0))
        assertEquals(750_000, TimeEntry.parse(" 12:30 ", 2 * hour, 0))
        assertEquals(45 * 60_000L, TimeEntry.parse("45", 2 * hour, 0))
        assertEquals(130_000, TimeEntry.parse("+30", 2 * hour, 100_000))
        assertEquals(0, TimeEntry.parse("-5:00", 2 * hour, 100_000))
        assertEquals(hour, TimeEntry.parse("50%", 2 * hour, 0))
    }

    /** Text that names no time inside the media is refused. */
    @Test
    fun refusesWhatIsNoTime() {
        assertNull(TimeEntry.parse("3:00:00", 2 * hour, 0))
        assertNull(TimeEntry.parse("1:75", 2 * hour, 0))
        assertNull(TimeEntry.parse("soon", 2 * hour, 0))
        assertNull(TimeEntry.parse("50%", 0, 0))
    }

    /** A, then B, then off; a B before A moves A instead. */
    @Test
    fun abLoopCycles() {
        val a = AbLoop.step(null, 10_000)
        assertEquals(AbLoop(10_000), a)
        assertEquals(AbLoop(5_000), AbLoop.step(a, 5_000))
        val ab = AbLoop.step(a, 20_000)
        assertEquals(AbLoop(10_000, 20_000), ab)
        assertNull(AbLoop.step(ab, 30_000))
    }
}
