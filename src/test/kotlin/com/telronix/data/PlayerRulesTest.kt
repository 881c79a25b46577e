package com.telronix.data

import dev.g000sha256.tdl.dto.ConnectionStateReady
import dev.g000sha256.tdl.dto.ConnectionStateWaitingForNetwork
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class PlayerRulesTest {
    /** A quiet stream is nudged first and called stuck later; a finished download never is; no network is told apart. */
    @Test
    fun stallsAreNudgedThenOffered() {
        assertTrue(OpeningStall.nudgeDue(false, 0, 8_000))
        assertFalse(OpeningStall.nudgeDue(true, 0, 60_000))
        assertFalse(OpeningStall.stalled(true, false, 0, 19_999))
        assertTrue(OpeningStall.stalled(true, false, 0, 20_000))
        assertFalse(OpeningStall.stalled(false, false, 0, 60_000))
        assertEquals(OpeningStall.Reason.NoLine, OpeningStall.reason(ConnectionStateWaitingForNetwork()))
        assertEquals(OpeningStall.Reason.Slow, OpeningStall.reason(ConnectionStateReady()))
    }

    /** Cues in the map place each time on its tile; without them the sprite is a grid spread over the length. */
    @Test
    fun storyboardMapsReadCuesOrTheGrid() {
        val vtt = "WEBVTT\n\n00:00.000 --> 00:05.000\nsprite.jpg#xywh=0,0,160,90\n\n00:05.000 --> 00:10.000\nsprite.jpg#xywh=160,0,160,90\n"
        val cued = StoryboardMaps.parse(vtt, 0, 0, 320, 90, 10_000)
        assertEquals(StoryboardTile(160, 0, 160, 90), cued.tileAt(7_000))
        val grid = StoryboardMaps.parse("", 100, 50, 400, 100, 80_000)
        // 8 tiles over 80 s: 55 s is tile 5, second row.
        assertEquals(StoryboardTile(100, 50, 100, 50), grid.tileAt(55_000))
        assertTrue(StoryboardMaps.parse("", 100, 50, 400, 100, 0).isEmpty())
        assertNull(StoryboardMaps.parse("", 100, 50, 400, 100, 0).tileAt(0))
    }

    /** Over the cap the oldest claimed videos go, except one a stream still reads. */
    @Test
    fun watchCacheKeepsNewestAndInUse(): Unit = runBlocking {
        val dir = Files.createTempDirectory("cache").toFile()
        val settings = SettingsStore(dir)
        val deleted = mutableListOf<Int>()
        val rules = WatchCacheRules(settings, { 250L }, inUse = { it == 1 }, delete = { deleted += it })
        fun film(n: Int) = MediaItem(5L, n.toLong(), n, "Film $n", sizeBytes = 100)
        rules.claim(film(1), "Films", 1)
        rules.claim(film(2), "Films", 2)
        rules.claimAll(listOf(film(3) to 30, film(4) to 4), "Films")
        assertEquals(listOf(2), deleted)
        assertEquals(listOf(30, 4, 1), settings.cachedVideosNow().map { it.fileId })
        dir.deleteRecursively()
    }
}
