/*
 * Drives DownloadIndex and DownloadMigration in a temporary home set through telronix.home. Its
 * first test scans, keeps, discards and deletes unlisted files; its second migrates cached TDLib
 * files through a fake TdFiles. The home property and DesktopPaths.use(null) are set while the
 * instance is built, before SettingsStore or any path is read.
 */
package com.telronix.desktop

import com.telronix.data.DownloadFiles
import com.telronix.data.LocalFileAvailability
import com.telronix.data.ResumeRecord
import com.telronix.data.SettingsStore
import com.telronix.data.TdFiles
import com.telronix.desktop.player.ActiveStreams
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** The Downloads folder's own jobs: finding unlisted files, keeping or discarding them, deleting, and the one-shot migration. */
class DownloadIndexTest {
    /**
     * Must run before settings below, since the paths come from the property.
     */
    private val home = createTempDirectory("download-index").toFile().also {
        System.setProperty("telronix.home", it.path)
        DesktopPaths.use(null)
    }
    private val settings = SettingsStore(File(home, "data"))

    @Test
    fun unlistedFilesAreKeptWithTheirMessageOrDiscardedAndDeleteWaitsForTheStream() = runBlocking {
        val dir = DesktopPaths.downloadsDir.apply { mkdirs() }
        val heat = File(dir, "Heat.mkv").apply { writeText("film") }
        val clip = File(dir, "clip.mp4").apply { writeText("clip") }
        // Listed by another install that kept its downloads here: the folder's index knows the file.
        DownloadIndex.add(SettingsStore(File(home, "elsewhere")), ResumeRecord(5, 6, 7, "Heat", localPath = heat.path))

        // Neither file is in settings yet, so both are unlisted.
        assertEquals(listOf(heat, clip), DownloadIndex.scan(settings))
        DownloadIndex.keep(settings, heat)
        // keep takes chat 5, message 6 from the folder's index entry.
        val kept = settings.downloadsNow().single()
        assertEquals(5L to 6L, kept.chatId to kept.messageId)
        assertEquals(heat, DownloadIndex.fileFor(settings, 5, 6))
        assertTrue(DownloadIndex.discard(clip))
        assertFalse(clip.exists())
        // With heat kept and clip discarded, nothing is left unlisted.
        assertTrue(DownloadIndex.unlisted.value.isEmpty())

        // The 7 matches the record's third field; while that stream is open, delete is refused.
        ActiveStreams.opened(7)
        assertFalse(DownloadIndex.delete(settings, kept))
        ActiveStreams.closed(7)
        assertTrue(DownloadIndex.delete(settings, kept))
        assertFalse(heat.exists())
        assertNull(DownloadIndex.fileFor(settings, 5, 6))
    }

    @Test
    fun migrationMovesFinishedCacheFilesAndRetriesWhatThePlayerHolds() = runBlocking {
        val cache = File(home, "tdlib/videos").apply { mkdirs() }
        val deleted = mutableListOf<Int>()
        val files = object : TdFiles {
            // Maps ids 1 and 2 to 101 and 102, the cache files written below.
            override suspend fun currentFileId(chatId: Long, messageId: Long, fileId: Int) = fileId + 100
            override suspend fun localPathAnyway(fileId: Int) = File(cache, "$fileId.mkv").path
            override suspend fun localFileAvailability(fileId: Int) = LocalFileAvailability.Complete
            override suspend fun deleteFile(fileId: Int) { deleted += fileId }
        }
        File(cache, "101.mkv").writeText("one")
        File(cache, "102.mkv").writeText("two")
        settings.recordDownload(ResumeRecord(1, 1, 1, "Heat: the film"))
        settings.recordDownload(ResumeRecord(1, 2, 2, "Open one"))
        // A var read by the isOpen lambda, so later runs see the change.
        var open = setOf(102)
        val downloads = File(home, "moved")
        val migration = DownloadMigration(settings, { downloads }, files, { DownloadFiles.localAvailability(files, it) }, isOpen = { it in open })

        val first = migration.run()!!
        // 102 is held by the player, so one file moves and one is left; the colon is dropped from
        // the name.
        assertEquals(1 to 1, first.moved to first.left)
        assertEquals("one", File(downloads, "Heat the film.mkv").readText())
        assertEquals(listOf(101), deleted)
        // Not yet marked migrated while a file is left.
        assertFalse(settings.downloadsMigratedNow())

        open = emptySet()
        assertEquals(1, migration.run()!!.moved)
        assertTrue(settings.downloadsMigratedNow())
        // Once all files have moved, a further run returns null.
        assertNull(migration.run())
    }
}
