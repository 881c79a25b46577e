package com.telronix.player

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class PieceMapTest {
    /** A joined position lands in the piece that holds the byte; an empty piece holds none. */
    @Test
    fun locatesAcrossPieces() {
        val map = PieceMap(listOf(100, 0, 50))
        assertEquals(150, map.total)
        assertEquals(PieceMap.Location(0, 99), map.locate(99))
        assertEquals(PieceMap.Location(2, 0), map.locate(100))
        assertEquals(PieceMap.Location(2, 49), map.locate(149))
        assertNull(map.locate(150))
        assertNull(map.locate(-1))
    }
}
