package com.telronix.desktop.cast

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull

class CastMessageTest {
    /** A message is written as the protobuf Cast devices expect and reads back the same. */
    @Test
    fun roundTripInProtobufLayout() {
        val out = ByteArrayOutputStream()
        CastMessage.write(out, CastMessage("s", "d", "n", "é"))
        // Length 17, then fields 1 (version 0), 2, 3, 4 (strings), 5 (payload type 0), 6 (UTF-8 payload).
        val expected = byteArrayOf(0, 0, 0, 17, 0x08, 0, 0x12, 1, 's'.code.toByte(), 0x1A, 1, 'd'.code.toByte(),
            0x22, 1, 'n'.code.toByte(), 0x28, 0, 0x32, 2, 0xC3.toByte(), 0xA9.toByte())
        assertContentEquals(expected, out.toByteArray())

        val input = ByteArrayInputStream(out.toByteArray())
        val back = CastMessage.read(input)!!
        assertEquals(listOf("s", "d", "n", "é"), listOf(back.sourceId, back.destinationId, back.namespace, back.payload))
        assertNull(CastMessage.read(input))
    }
}
