/*
 * Writes a backup from the stores of one folder, then reads, plans and restores it into the stores
 * of another, checking that each kind of data arrived. It also checks that text which is not a
 * backup, or which declares a newer format, is refused.
 */
package com.telronix.desktop.ui

import com.telronix.data.BackupRead
import com.telronix.data.BackupService
import com.telronix.data.BackupWords
import com.telronix.data.BookmarkStore
import com.telronix.data.MediaItem
import com.telronix.data.Notice
import com.telronix.data.SettingsStore
import com.telronix.data.ThemeChoice
import com.telronix.data.WatchLaterRecord
import com.telronix.data.WatchedRecord
import com.telronix.data.WatchedStore
import com.telronix.i18n.L
import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

/** A backup written from one data folder and restored into another brings settings, history and bookmarks over. */
class BackupRestoreTest {
    /**
     * Builds the three stores over one folder and a BackupService on them. It returns the service
     * with the stores, so the test can seed or inspect them.
     */
    private fun service(dir: File) = Triple(SettingsStore(dir), WatchedStore(dir), BookmarkStore(dir)).let { (s, w, b) ->
        BackupService(s, w, null, "1.28.4", bookmarks = b) to Triple(s, w, b)
    }

    @Test
    fun backupThenRestoreRoundTrips() = runBlocking {
        val root = Files.createTempDirectory("backup").toFile()
        val (from, stores) = service(File(root, "a"))
        val (settings, watched, bookmarks) = stores
        settings.setThemeChoice(ThemeChoice.entries.last())
        settings.saveFavorites(setOf(5L, 9L))
        settings.setNoticeOn(Notice.NewVideos, true)
        // One entry of each kind goes in, so the plan below expects one watched, one Watch later
        // and one bookmark.
        watched.mark(WatchedRecord(5, 10, 1, "Heat", "FilmClub"))
        watched.watchLater.add(WatchLaterRecord.of(MediaItem(9, 20, 2, "Ronin"), "FilmClub"))
        bookmarks.add(5, 10, 61_000, "the heist")

        val file = File(root, from.fileName())
        assertTrue(writeBackup(file, from))

        val (into, restored) = service(File(root, "b"))
        // assertIs and assertNotNull fail the test unless the file reads back and parses as a
        // backup.
        val read = assertIs<BackupRead.Ok>(into.read(assertNotNull(readBackupText(file))))
        val plan = into.plan(read.backup)
        assertEquals(listOf(1, 1, 1), listOf(plan.watched, plan.later, plan.bookmarks))
        val toasts = mutableListOf<String>()
        restoreBackup({ toasts += it }, L, into, plan)

        assertEquals(listOf(L.backupRestored), toasts)
        val (s2, w2, b2) = restored
        assertEquals(ThemeChoice.entries.last(), s2.themeChoice.value)
        assertEquals(setOf(5L, 9L), s2.favorites.value)
        assertTrue(s2.noticeOnNow(Notice.NewVideos))
        // Watched entries are keyed as chat and message joined by a colon, here 5 and 10 giving
        // 5:10.
        assertTrue(w2.isWatched("5:10"))
        assertEquals(listOf("Ronin"), w2.watchLater.items.value.map { it.title })
        assertEquals("the heist", b2.bookmarks(5, 10).first().single().note)
        // Restored once, the same backup has nothing left to bring.
        assertTrue(into.plan(read.backup).nothing)
    }

    @Test
    fun aFileThatIsNoBackupIsRefused() {
        val (service, _) = service(Files.createTempDirectory("backup").toFile())
        // Valid JSON without the backup's marker is refused just like text that is not JSON at
        // all.
        assertEquals(BackupRead.NotBackup, service.read("""{"watched":[]}"""))
        assertEquals(BackupRead.NotBackup, service.read("not json"))
        val newer = service.read("""{"app":"telronix-backup","format":9}""")
        // A format number above what the service reads gives Newer with that number, and
        // BackupWords has a refusal message for it.
        assertEquals(BackupRead.Newer(9), newer)
        assertNotNull(BackupWords.refusal(newer))
    }
}
