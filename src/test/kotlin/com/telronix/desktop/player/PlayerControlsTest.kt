package com.telronix.desktop.player

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.IntSize
import com.telronix.data.BookmarkStore
import com.telronix.data.LearntSeries
import com.telronix.data.MediaItem
import com.telronix.data.SettingsStore
import com.telronix.desktop.cast.SwitchingEngine
import com.telronix.player.PictureZoom
import com.telronix.player.SeekUndo
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class PlayerControlsTest {
    /** "Add bookmark" saves one at the prompt's time; editing one changes only its note. */
    @Test
    fun bookmarksAreAddedAndNoted(): Unit = runBlocking {
        val dir = Files.createTempDirectory("marks").toFile()
        val store = BookmarkStore(dir)
        val item = MediaItem(5L, 42L, 900, "Dune")
        saveBookmark(store, item, NotePrompt(null, 65_000L), "the worm")
        val added = store.bookmarks(5L, 42L).first().single()
        saveBookmark(store, item, NotePrompt(added, added.positionMs), "sandworm")
        assertEquals(listOf(65_000L to "sandworm"), store.bookmarks(5L, 42L).first().map { it.positionMs to it.note })
        dir.deleteRecursively()
    }

    /** Sound and subtitle picks while an episode plays are learnt for its series, side by side; a film teaches nothing. */
    @Test
    fun languagesAreLearntPerSeries(): Unit = runBlocking {
        val dir = Files.createTempDirectory("learnt").toFile()
        val settings = SettingsStore(dir)
        val episode = MediaItem(5L, 42L, 900, "Severance", fileName = "Severance.S01E02.mkv")
        val french = MediaTrack(2, TrackType.Audio, null, "fra", "aac", 2, true, false, false)
        learnLanguage(settings, episode, MenuAction.Track(TrackType.Audio, french))
        learnLanguage(settings, episode, MenuAction.Track(TrackType.Subtitle, null))
        learnLanguage(settings, MediaItem(5L, 43L, 901, "Dune", fileName = "Dune.2021.mkv"), MenuAction.Track(TrackType.Audio, french))
        assertEquals(listOf(LearntSeries("severance", "Severance", "fra", null, true)), settings.learntLanguages.value)
        dir.deleteRecursively()
    }

    /** A long jump offers the way back and ends the "resumed from" offer; a short hop offers nothing. */
    @Test
    fun longJumpsOfferTheWayBack() {
        val engine = SwitchingEngine(MpvPlaybackEngine("no"))
        val status = mutableStateOf<PlaybackStatus?>(PlaybackStatus(loaded = true, positionMs = 10_000L))
        val offer = mutableStateOf<SeekUndo.Offer?>(null)
        val resumed = mutableStateOf<Long?>(10_000L)
        val jump = PlayerJumpTo(SeekUndo(), status, engine, status, offer, resumed)
        jump(600_000L)
        assertEquals(SeekUndo.Offer(10_000L, 600_000L), offer.value)
        assertNull(resumed.value)
        status.value = PlaybackStatus(loaded = true, positionMs = 600_000L)
        jump(610_000L)
        assertNull(offer.value)
        engine.close()
    }

    /** Zoom waits for a picture, then holds to 1x-4x with pans inside the room the zoom leaves. */
    @Test
    fun zoomStaysInBounds() {
        val engine = SwitchingEngine(MpvPlaybackEngine("no"))
        val zoom = mutableStateOf(PictureZoom())
        val box = mutableStateOf(IntSize(1280, 720))
        val flash = mutableStateOf<Flash?>(null)
        val noPicture = mutableStateOf(PlaybackStatus())
        applyZoom(engine, box, noPicture, zoom, flash, PictureZoom(2.0), true)
        assertEquals(PictureZoom(), zoom.value)
        val picture = mutableStateOf(PlaybackStatus(videoWidth = 1280, videoHeight = 720))
        applyZoom(engine, box, picture, zoom, flash, PictureZoom(9.0, panX = 3.0), true)
        assertEquals(PictureZoom(4.0, 1.0, 0.0), zoom.value)
        assertNotNull(flash.value)
        // Dragging 480 px right over a 2x picture in a 1280 px box pans by 0.75 of the room.
        assertEquals(-0.75, PictureZoom(2.0).pannedBy(480f, 0f, box.value).panX)
        engine.close()
    }
}
