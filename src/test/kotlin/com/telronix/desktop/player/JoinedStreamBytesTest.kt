package com.telronix.desktop.player

import com.telronix.data.PageQueries
import com.telronix.data.PieceAlerts
import com.telronix.data.StandInSession
import com.telronix.desktop.DesktopServices
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.random.Random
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

        // Read straight through, each advance by one releases the piece two behind.
        left.clear()
        val straight = JoinedStreamBytes(parts.map { it.length() }, { i, _ -> LocalFileBytes(parts[i]) }, { left += it })
        listOf(0L, 3, 8).forEach { straight.awaitBytesAt(it) }
        assertEquals(listOf(0), left)
        straight.close()
        dir.deleteRecursively()
    }

    /**
     * A movie posted as numbered parts in a chat of the Telegram stand-in plays as one: the player
     * hands on the parts that follow the first, up to the first one missing, and reads across the join.
     */
    @Test
    fun aMovieInPartsPlaysAsOne(): Unit = runBlocking {
        val root = createTempDirectory("parts").toFile()
        val chat = File(root, "telegram/Part Films").apply { mkdirs() }
        val bytes = listOf("Heat part1.mkv", "Heat part2.mkv", "Heat part4.mkv", "Ronin part2.mkv").associateWith { Random(it.length).nextBytes(300_000) }
        bytes.forEach { (name, b) -> File(chat, name).writeBytes(b) }
        DesktopServices.start(File(root, "data"), File(root, "updates"))
        StandInSession.signIn(chat.parentFile, File(root, "tdlib"), "+44 7700 900127")
        try {
            val chatId = PageQueries.cache.chats().first { it.title == "Part Films" }.id
            val first = PageQueries.cache.videos(chatId).items.first { it.fileName == "Heat part1.mkv" }
            val pieces = PieceAlerts.piecesAfter(first)
            assertEquals(listOf("Heat part2.mkv"), pieces.map { it.fileName })
            val data = TelegramPlayerMedia(first, "Part Films", pieces).open() as TdMediaData
            assertEquals(600_000L, data.bytes.size)
            val buffer = ByteArray(16)
            data.bytes.awaitBytesAt(300_000)
            assertEquals(16, data.bytes.read(300_000, buffer, 0, 16))
            assertContentEquals(bytes.getValue("Heat part2.mkv").copyOf(16), buffer)
            data.close()
        } finally {
            StandInSession.signOut()
            root.deleteRecursively()
        }
    }
}
