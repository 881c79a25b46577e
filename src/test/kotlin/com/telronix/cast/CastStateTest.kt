package com.telronix.cast

import kotlin.test.Test
import kotlin.test.assertEquals

class CastStateTest {
    /** Right after a load the receiver's old idle player reads as starting; later as stopped. */
    @Test
    fun staleIdleAfterLoad() {
        val mapper = CastStateMapper()
        mapper.loaded(nowMs = 1_000, playing = true)
        val idle = ReceiverMedia(ReceiverState.Idle, null, 0, 1_000)
        assertEquals(CastPhase.Starting, mapper.map(idle, false, 2_000, 0, 60_000).phase)
        assertEquals(CastPhase.Stopped, mapper.map(idle, false, 20_000, 0, 60_000).phase)
        val playing = ReceiverMedia(ReceiverState.Playing, null, 10_000, 20_000, rate = 2.0)
        assertEquals(CastView(CastPhase.Playing, 14_000, true), mapper.map(playing, false, 22_000, 0, 60_000))
    }

    /** After a seek the bar keeps the target until the receiver reports near it. */
    @Test
    fun placeHoldsTarget() {
        val place = CastPlace()
        place.expect(30_000, nowMs = 0)
        place.heard(CastView(CastPhase.Playing, 2_000, true), nowMs = 1_000)
        assertEquals(30_000, place.ms)
        place.heard(CastView(CastPhase.Playing, 30_500, true), nowMs = 2_000)
        assertEquals(30_500, place.ms)
    }
}
