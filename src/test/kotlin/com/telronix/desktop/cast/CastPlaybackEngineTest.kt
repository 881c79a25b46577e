package com.telronix.desktop.cast

import com.telronix.cast.CastPhase
import com.telronix.cast.TestMedia
import com.telronix.cast.dlna.DlnaDiscovery
import com.telronix.data.SettingsStore
import com.telronix.data.WatchedStore
import com.telronix.desktop.player.MpvPlaybackEngine
import com.telronix.desktop.player.OpenPrefs
import com.telronix.desktop.player.OpenedMedia
import com.telronix.desktop.player.saveResume
import com.telronix.stubs.cast.DlnaRendererStandIn
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.openani.mediamp.source.UriMediaData

class CastPlaybackEngineTest {
    private val renderer = DlnaRendererStandIn()
    private val clip = UriMediaData(TestMedia.clip().path)

    @AfterTest
    fun close() = renderer.close()

    private suspend fun engine(): CastPlaybackEngine {
        val receiver = Receiver.of(CastTarget.of(DlnaDiscovery.describe(renderer.location, "")!!))
        receiver.connect()
        return CastPlaybackEngine(receiver) { CastTitle("Clip") }
    }

    private suspend fun until(test: () -> Boolean) = withTimeout(8_000) { while (!test()) delay(50) }

    /** A video opened on the cast engine plays on the renderer, then pauses, moves and turns down there; the next one plays too. */
    @Test
    fun playsOnRenderer() = runBlocking {
        val engine = engine()
        engine.open(clip, 0, OpenPrefs())
        withTimeout(8_000) { engine.phase.first { it == CastPhase.Playing } }
        assertEquals(60_000, engine.state.value.durationMs)

        engine.pause()
        until { renderer.state == "PAUSED_PLAYBACK" }
        engine.seekTo(30_000)
        until { engine.receiver.media.value.currentTimeMs >= 30_000 }
        engine.setVolume(40)
        until { renderer.volume == 40 }
        // Leaving the player stops it there; the next video opened on the same engine plays by itself.
        engine.stop()
        until { renderer.state == "STOPPED" }
        engine.open(clip, 0, OpenPrefs())
        until { renderer.state == "PLAYING" }
        engine.close()
        until { renderer.state == "STOPPED" }
    }

    /** Casting takes over from the local player; "play here" switches back and stops the renderer. */
    @Test
    fun switchesBetweenLocalAndCast() = runBlocking {
        val local = MpvPlaybackEngine("no")
        val switching = SwitchingEngine(local)
        val cast = engine()
        switching.switchTo(cast)
        switching.open(clip, 0, OpenPrefs())
        withTimeout(8_000) { switching.updates.first { it.loaded && it.playing } }
        assertSame(cast, switching.cast)
        // Leaving the player stops the renderer; saving the place after it sends no pause to wake it.
        val dir = createTempDirectory("cast-leave").toFile()
        switching.stop()
        saveResume(emptySet(), emptySet(), switching, WatchedStore(dir), SettingsStore(dir), OpenedMedia, switching.state.value, true)
        delay(1_000)
        assertEquals("STOPPED", renderer.state)

        switching.open(clip, 0, OpenPrefs())
        until { renderer.state == "PLAYING" }
        switching.switchTo(local)
        until { renderer.state == "STOPPED" }
        assertSame(local, switching.active)
        switching.close()
    }
}
