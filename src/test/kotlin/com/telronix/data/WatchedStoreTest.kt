/*
 * Checks SettingsStore and WatchedStore over one temporary folder per test: marking watched,
 * resume rewind and finishing, undoable history edits, Watch later order, pruning, copy picks and
 * corrections. Many assertions reopen a store on the same folder, to prove the state was written
 * to disk and not only held in memory. cleanUp deletes the folder after each test.
 */
package com.telronix.data

import com.telronix.desktop.setWatchLater
import com.telronix.desktop.setWatched
import com.telronix.desktop.ui.RemoveWatchedCards
import com.telronix.desktop.ui.clearHistory
import com.telronix.desktop.ui.watchLaterRemoveCards
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class WatchedStoreTest {
    /**
     * Each test instance gets its own folder, so stores never see another test's files.
     */
    private val dir: File = Files.createTempDirectory("watched").toFile()
    /**
     * 3L shl 30 is 3 GiB.
     */
    private val film = MediaItem(5L, 42L, 900, "Dune", fileName = "Dune.2021.mkv", sizeBytes = 3L shl 30, durationSec = 9000)
    /**
     * The key under which progress, watched and Watch later entries for the film are stored.
     */
    private val key = SettingsStore.progressKey(5L, 42L)

    @AfterTest
    fun cleanUp() {
        dir.deleteRecursively()
    }

    @Test
    fun markingWatchedEndsContinueWatchingAndWatchLater() = runBlocking {
        val settings = SettingsStore(dir)
        val watched = WatchedStore(dir)
        settings.saveProgress(ResumeRecord.of(film, "Films", positionMs = 600_000, durationMs = 9_000_000))
        setWatchLater(watched, film, "Films", true)
        assertEquals(setOf(key), watched.watchLater.keys.first())

        setWatched(watched, settings, film, "Films", true)
        val reopened = WatchedStore(dir)
        assertEquals("Films", reopened.watched.first().getValue(key).chatTitle)
        // The reopened store shows Watch later was cleared on disk, not only in memory.
        assertTrue(reopened.watchLater.items.value.isEmpty(), "a watched video leaves Watch later")
        assertTrue(SettingsStore(dir).continueWatching.value.isEmpty(), "and Continue watching")

        setWatched(reopened, settings, film, "Films", false)
        // Unmarking works on the reopened store as well.
        assertFalse(reopened.isWatched(key))
    }

    @Test
    fun aVideoPlayedToTheEndIsFinishedAndResumeRewinds() = runBlocking {
        val settings = SettingsStore(dir)
        settings.setResumeRewindMs(5_000)
        // false means not finished; the resume start is 60,000 − 5,000 = 55,000 ms.
        assertFalse(settings.saveProgress(ResumeRecord.of(film, "Films", 60_000, 9_000_000)))
        assertEquals(55_000, SettingsStore(dir).resumeStartFor(film))
        // 60,000 / 9,000,000 ≈ 0.00667, within 0.0001 of 0.0066.
        assertEquals(0.0066f, settings.watchProgress.first().getValue(key).fraction!!, 0.0001f)

        // 8,600,000 of 9,000,000 ms counts as finished: the video leaves Continue watching and
        // resumes from 0.
        assertTrue(settings.saveProgress(ResumeRecord.of(film, "Films", 8_600_000, 9_000_000)))
        assertTrue(settings.continueWatching.value.isEmpty())
        assertEquals(0, settings.resumeStartFor(film))
    }

    @Test
    fun clearingHistoryIsUndoneAsItWas() = runBlocking {
        val settings = SettingsStore(dir)
        val watched = WatchedStore(dir)
        val other = film.copy(messageId = 43L, title = "Alien")
        settings.saveProgress(ResumeRecord.of(film, "Films", 60_000, 9_000_000))
        setWatched(watched, settings, other, "Films", true)

        val undo = clearHistory(settings, watched)
        // Two entries are cleared: the film's progress and Alien's watched mark.
        assertEquals(2, undo.count)
        assertTrue(settings.continueWatching.value.isEmpty() && watched.history.value.isEmpty())
        HistoryEdits.undo(settings, watched, undo)
        assertEquals(listOf(key), SettingsStore(dir).continueWatching.value.map { it.key })
        assertEquals(listOf("Alien"), WatchedStore(dir).history.value.map { it.title })

        // Removing the one watched card reports a count of 1, and an empty list gives an empty
        // edit.
        val removed = RemoveWatchedCards(watched.history.value)(settings, watched)
        assertEquals(1, removed.count)
        assertTrue(HistoryEdits.removeWatchedCards(settings, watched, emptyList()).isEmpty)
    }

    @Test
    fun watchLaterCardsComeBackWithTheirOrder() = runBlocking {
        val settings = SettingsStore(dir)
        val watched = WatchedStore(dir)
        setWatchLater(watched, film, "Films", true)
        setWatchLater(watched, film.copy(messageId = 43L), "Films", true)
        val cards = watched.watchLater.items.value
        // The undo must put the removed card back at its old place, not at the end.
        val undo = watchLaterRemoveCards(settings, watched, cards.take(1))
        assertEquals(1, watched.watchLater.items.value.size)
        HistoryEdits.undo(settings, watched, undo)
        assertEquals(cards, WatchedStore(dir).watchLater.items.value)
    }

    @Test
    fun brokenLinesArePruned() = runBlocking {
        val settings = SettingsStore(dir)
        settings.saveProgress(ResumeRecord(0L, 1L, 1, "lost", positionMs = 10))
        settings.saveProgress(ResumeRecord.of(film, "Films", 60_000, 9_000_000))
        // Only the record with chat id 0 is pruned; the film's record stays.
        assertEquals(1, settings.pruneBrokenHistory())
        assertEquals(listOf(key), settings.continueWatching.value.map { it.key })
    }

    @Test
    fun theNewestCopyPickPlays() = runBlocking {
        val settings = SettingsStore(dir)
        val small = film.copy(messageId = 50L, sizeBytes = 1L shl 30)
        val work = film.copy(versions = listOf(film, small))
        // With no pick stored, the item itself plays.
        assertEquals(work, settings.copyToPlay(work), "nothing picked: the item itself")
        settings.setCopyPick(small)
        // The pick persists, so a reopened store plays the smaller copy.
        assertEquals(small, SettingsStore(dir).copyToPlay(work))
    }

    @Test
    fun correctionsAreStoredPerFileAndPublished() = runBlocking {
        val settings = SettingsStore(dir)
        val copy = film.copy(messageId = 43L)
        val work = film.copy(versions = listOf(film, copy))
        val pick = PosterPick(438631, show = false, title = "Dune", year = 2021, backdrop = PosterPick.Backdrop(false, "/b.jpg"))
        settings.correct(VideoCorrections.filesOf(work)) { it.copy(pick = pick) }
        settings.correct(listOf(copy)) { it.withWrongMatch(true) }

        // Built only for its load step; the lines below read VideoCorrections.state, which is
        // shared across stores.
        SettingsStore(dir)
        val shown = VideoCorrections.state.value
        assertEquals(pick, shown.getValue(key).pick)
        // The copy got the pick through filesOf(work), but marking it a wrong match leaves only
        // the flag.
        assertEquals(VideoCorrection(wrongMatch = true), shown.getValue(copy.id), "a wrong match drops its poster")
        settings.correct(listOf(copy)) { it.withWrongMatch(false) }
        // Clearing the flag leaves the copy's correction empty, so it is removed from the state.
        assertFalse(copy.id in VideoCorrections.state.value, "an empty correction is dropped")
    }
}
