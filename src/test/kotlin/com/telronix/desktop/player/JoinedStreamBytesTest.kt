package com.telronix.desktop.player

import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking

class JoinedStreamBytesTest {
    /**
     * Three files read as one: a wait reports only its own piece's bytes, a read stops at the
     * piece's end, and a jump past the next piece closes the piece it left.
     */
    @Test
    fun readsAcrossPieces(): Unit = runBlocking {
        val dir = createTempDirectory("joined").toFile()
        val parts = listOf("abc", "defgh", "ij").mapIndexed { i, text -> File(dir, "$i").apply { writeText(text) } }
        val left = mutableListOf<Int>()
        val joined = JoinedStreamBytes(parts.map { it.length() }, { i, _ -> LocalFileBytes(parts[i]) }, { left += it })

        assertEquals(10, joined.size)
        assertEquals(2, joined.awaitBytesAt(1))
        val buffer = ByteArray(8)
        assertEquals(2, joined.read(1, buffer, 0, 8))
        assertContentEquals("bc".toByteArray(), buffer.copyOf(2))

        assertEquals(5, joined.awaitBytesAt(3))
        assertEquals(5, joined.read(3, buffer, 0, 8))
        assertEquals("defgh", String(buffer, 0, 5))
        assertEquals(emptyList(), left)

        joined.awaitBytesAt(0)
        joined.awaitBytesAt(8)
        assertEquals(listOf(1, 0), left)
        assertEquals(1, joined.read(9, buffer, 0, 8))
        assertEquals('j'.code.toByte(), buffer[0])
        joined.close()
        dir.deleteRecursively()
    }
}
