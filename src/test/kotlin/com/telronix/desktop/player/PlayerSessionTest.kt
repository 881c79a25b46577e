package com.telronix.desktop.player

import com.telronix.data.EpisodeSteps
import com.telronix.data.MediaItem
import com.telronix.data.ResumeRecord
import com.telronix.data.SettingsStore
import com.telronix.data.WatchedStore
import com.telronix.desktop.cast.SwitchingEngine
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.openani.mediamp.source.MediaData

class PlayerSessionTest {
    private val dir = Files.createTempDirectory("session").toFile()
    private val settings = SettingsStore(dir)
    private val watched = WatchedStore(dir)
    private val local = MpvPlaybackEngine("no")
    private val engine = SwitchingEngine(local)
    private val film = Media(MediaItem(5L, 42L, 900, "Dune", durationSec = 600))

    /** A media that only says whether it was let go. */
    private class Media(override val item: MediaItem) : PlayerMedia {
        var released = false
        override val chatTitle = "Films"
        override val downloaded: StateFlow<Float> = MutableStateFlow(1f)
        override suspend fun open(): MediaData = error("not opened here")
        override suspend fun episodes() = EpisodeSteps()
        override fun episode(other: MediaItem): PlayerMedia? = null
        override suspend fun tdlibVersion() = ""
        override fun release() { released = true }
    }

    /**
     * Leaves [film] played to [positionMs]. The place comes by a seek, as an open's does: the engine's
     * own position reports, which begin as it is made (the idle player's 0), then keep off it.
     */
    private fun leave(positionMs: Long, neverOpened: PlayerMedia = OpenedMedia) {
        local._state.value = PlaybackStatus(loaded = true, playing = true, durationMs = 600_000L)
        local.seekTo(positionMs)
        LeavingPlayerDisposable(film, arrayOf(neverOpened), engine, emptySet(), emptySet(), watched, settings).dispose()
    }

    @AfterTest
    fun cleanUp() {
        engine.close()
        dir.deleteRecursively()
    }

    /** Leaving the player keeps the place for Continue watching and lets the media go. */
    @Test
    fun leavingSavesThePlace(): Unit = runBlocking {
        leave(120_000L)
        val saved = withTimeout(5_000) { settings.continueWatching.first { it.isNotEmpty() } }.single()
        assertEquals(120_000L, saved.positionMs)
        assertTrue(film.released)
    }

    /** Left at its end, a video counts watched rather than waiting in Continue watching. */
    @Test
    fun leavingAtTheEndMarksWatched(): Unit = runBlocking {
        leave(590_000L)
        withTimeout(5_000) { watched.history.first { it.isNotEmpty() } }
        assertTrue(settings.continueWatching.value.isEmpty())
    }

    /** With "Remove after watching" on, a download watched to its end leaves Downloads and the disk. */
    @Test
    fun leavingAWatchedDownloadRemovesItWhenAsked(): Unit = runBlocking {
        val file = File(dir, "Dune.mkv").apply { writeText("film") }
        settings.recordDownload(ResumeRecord(5L, 42L, 900, "Dune", localPath = file.path))
        settings.setRemoveAfterWatching(true)
        leave(590_000L)
        withTimeout(5_000) { settings.downloadHistory.first { it.isEmpty() } }
        assertFalse(file.exists())
    }
}
