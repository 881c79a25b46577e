/*
 * Checks the ordered action lists DetailActions.of returns for a DetailContext. Each test copies
 * the fresh baseline with a few flags changed, so every expectation shows which flags add, drop or
 * reorder actions. Order matters: some checks compare the first or last few actions exactly.
 */
package com.telronix.data

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The detail pane's actions for the states a video can be in. */
class DetailActionsTest {
    /**
     * Baseline: a copy is available, nothing is watched, remembered, saved or downloading, the
     * position is zero, and corrections are off.
     */
    private val fresh = DetailContext(
        copyAvailable = true, positionMs = 0, watched = false, remembered = false, savedLocally = false,
        heldElsewhere = false, onThisDevice = false, downloading = false, inDetail = false, homeBrowsing = true,
        rowsAvailable = true, inOtherChat = false, canGoToOtherChat = true, hasVariants = false, ownFilm = false,
        matched = false, wrongMatch = false, comments = 0, hasRoom = true, corrections = false,
    )

    @Test
    fun aFreshVideoPlaysAndDownloads() {
        // A zero position gives Play rather than Resume, and the whole list is compared in order.
        assertEquals(
            listOf(DetailAction.Play, DetailAction.Download, DetailAction.MarkWatched, DetailAction.AddWatchLater, DetailAction.CopyLink, DetailAction.Share),
            DetailActions.of(fresh),
        )
    }

    @Test
    fun aProtectedChatsVideoStreamsButIsNeverSaved() {
        // With no copy available, the video is on this device at 60 s. Resume and StartOver lead
        // the list, every action that saves or shares a copy is withheld, and CopyLink and
        // RemoveFromHistory remain.
        val actions = DetailActions.of(fresh.copy(copyAvailable = false, onThisDevice = true, positionMs = 60_000))
        assertEquals(listOf(DetailAction.Resume, DetailAction.StartOver), actions.take(2))
        listOf(DetailAction.Download, DetailAction.SaveToDownloads, DetailAction.OpenElsewhere, DetailAction.ExportCopy, DetailAction.Share)
            .forEach { assertFalse(it in actions, "$it offered") }
        assertTrue(DetailAction.CopyLink in actions && DetailAction.RemoveFromHistory in actions)
    }

    @Test
    fun aDownloadedCopyOpensElsewhereAndCanGo() {
        // Saved locally, watched and remembered: the download actions appear, MarkWatched flips to
        // MarkUnwatched, AddWatchLater flips to RemoveWatchLater, and Download is gone.
        val actions = DetailActions.of(fresh.copy(savedLocally = true, watched = true, remembered = true))
        assertTrue(actions.containsAll(listOf(DetailAction.InDownloads, DetailAction.OpenElsewhere, DetailAction.ExportCopy, DetailAction.RemoveDownload)))
        assertTrue(DetailAction.MarkUnwatched in actions && DetailAction.RemoveWatchLater in actions)
        assertFalse(DetailAction.Download in actions)
    }

    @Test
    fun correctionsFollowTheMatchAndTheCopies() {
        // With corrections on, a matched film with variants ends with Rename, ChoosePoster,
        // SplitCopy and WrongMatch.
        val split = DetailActions.of(fresh.copy(corrections = true, hasVariants = true, matched = true))
        assertEquals(listOf(DetailAction.Rename, DetailAction.ChoosePoster, DetailAction.SplitCopy, DetailAction.WrongMatch), split.takeLast(4))
        // An own, unmatched film marked as a wrong match with variants ends instead with
        // JoinCopies and UseMatch.
        val joined = DetailActions.of(fresh.copy(corrections = true, hasVariants = true, ownFilm = true, wrongMatch = true))
        assertEquals(listOf(DetailAction.JoinCopies, DetailAction.UseMatch), joined.takeLast(2))
    }
}
