package com.telronix.desktop

import com.telronix.data.Connectivity
import com.telronix.data.DiskInfo
import com.telronix.data.GoneVideos
import com.telronix.data.LocalFileAvailability
import com.telronix.data.MediaItem
import com.telronix.data.NetworkStatus
import com.telronix.data.OfflineDownloads
import com.telronix.data.PageQueries
import com.telronix.data.ResumeRecord
import com.telronix.data.SettingsStore
import com.telronix.data.StandInSession
import com.telronix.data.Td
import com.telronix.data.WatchLaterRecord
import com.telronix.desktop.player.TelegramPlayerMedia
import com.telronix.desktop.ui.LowStorageQuestion
import com.telronix.desktop.ui.ShellState
import com.telronix.platform.TransferNotifier
import java.io.File
import java.util.Arrays
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.io.path.createTempDirectory
import kotlin.random.Random
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll

/**
 * The download jobs against the Telegram stand-in serving a temporary folder: a download through
 * [DesktopDownloadRunner] lands in Downloads and in the index, with progress on the way; a
 * cancelled one keeps its bytes and finishes when restarted; downloads are saved to a folder
 * through [DesktopFolderExport] and leave Downloads once their copy is verified; housekeeping and
 * deletions in Telegram take videos out of the history; a stream too big for the disk is played
 * in low-storage mode, or refused.
 */
class DownloadJobsTest {
    companion object {
        private lateinit var root: File
        private lateinit var served: File
        // Big enough that the stand-in takes over a second, so the ticker reports progress.
        private val films = mapOf("Alpha.2001.mkv" to Random(1).nextBytes(40 shl 20), "Beta.2002.mkv" to Random(2).nextBytes(40 shl 20))

        @JvmStatic
        @BeforeAll
        fun signIn() {
            root = createTempDirectory("downloads-test").toFile()
            served = File(root, "telegram/Runner Films").apply { mkdirs() }
            films.forEach { (name, bytes) -> File(served, name).writeBytes(bytes) }
            File(root, "telegram/Runner Gone/Old.1999.mkv").apply { parentFile.mkdirs(); writeBytes(Random(3).nextBytes(1000)); setLastModified(1_000_000) }
            File(root, "telegram/Runner Gone/New.2000.mkv").writeBytes(Random(4).nextBytes(1000))
            File(root, "telegram/Runner Room/Big.2003.mkv").apply { parentFile.mkdirs(); writeBytes(Random(5).nextBytes(1 shl 20)) }
            System.setProperty("telronix.home", File(root, "home").path)
            DesktopPaths.use(null)
            StandInSession.signIn(served.parentFile, File(root, "tdlib"), "+44 7700 900124")
        }

        /** Leaves TDLib signed out, as the other Telegram tests expect to find it. */
        @JvmStatic
        @AfterAll
        fun signOut() = StandInSession.signOut()

        /** A video said to be bigger than the free space, though a window of it and the headroom fit. */
        private suspend fun tooBigToStream(): MediaItem {
            val chat = PageQueries.cache.chats().first { it.title == "Runner Room" }
            val free = DiskInfo.of(DesktopPaths.cacheDir).freeBytes
            return PageQueries.cache.videos(chat.id).items.single().copy(sizeBytes = free + (1L shl 30))
        }

        private suspend fun video(name: String): MediaItem {
            val chat = PageQueries.cache.chats().first { it.title == "Runner Films" }
            return PageQueries.cache.videos(chat.id).items.first { it.fileName == name }
        }
    }

    private val online = object : Connectivity {
        override val status = MutableStateFlow(NetworkStatus.Online)
    }

    /** The byte counts the progress notification was given. */
    private class Notes : TransferNotifier {
        val progress = CopyOnWriteArrayList<Long>()
        override fun begin(requestId: Long, kind: TransferNotifier.Kind, title: String) = Unit
        override fun progress(requestId: Long, bytesDone: Long, bytesTotal: Long?, bytesPerSecond: Long?) {
            progress += bytesDone
        }
        override fun complete(requestId: Long, title: String, body: String, open: TransferNotifier.OpenTarget?) = Unit
        override fun cancel(requestId: Long) = Unit
    }

    @Test
    fun downloadLandsInDownloadsAndTheIndex() = runBlocking {
        val settings = SettingsStore(File(root, "data-1"))
        val downloads = File(root, "downloads-1")
        val runner = DesktopDownloadRunner(settings, online, downloadsDir = { downloads })
        val notes = Notes().also(DesktopStorage::setNotifier)
        val item = video("Alpha.2001.mkv")

        val done = async(start = CoroutineStart.UNDISPATCHED) { runner.finished.first() }
        OfflineDownloads.start(runner, item, "Runner Films")
        val finished = withTimeout(30_000) { done.await() }

        assertEquals(downloads, finished.file.parentFile)
        // The first byte that differs, not every byte of two films: a message that big never reaches the report.
        assertEquals(-1, Arrays.mismatch(films.getValue("Alpha.2001.mkv"), finished.file.readBytes()), "the first byte that differs")
        assertEquals(finished.file.absolutePath, settings.downloadsNow().single().localPath)
        assertEquals(finished.file, DownloadIndex.fileFor(settings, item.chatId, item.messageId))
        assertTrue(notes.progress.any { it in 1..item.sizeBytes }, "progress was reported: ${notes.progress}")
        assertNull(OfflineDownloads.active.value[item.fileId])
    }

    @Test
    fun cancelledDownloadKeepsItsBytesAndFinishesWhenRestarted() = runBlocking {
        val settings = SettingsStore(File(root, "data-2"))
        val runner = DesktopDownloadRunner(settings, online, downloadsDir = { File(root, "downloads-2") })
        val item = video("Beta.2002.mkv")

        OfflineDownloads.start(runner, item, "Runner Films")
        withTimeout(10_000) { while (Td.localDownloadedBytes(item.fileId) == 0L) delay(10) }
        runner.cancel(item.fileId)
        assertEquals(OfflineDownloads.Stage.Cancelled, OfflineDownloads.active.value.getValue(item.fileId).stage)
        delay(300)
        assertEquals(LocalFileAvailability.Partial, Td.localFileAvailability(item.fileId))
        assertTrue(settings.downloadsNow().isEmpty())

        val done = async(start = CoroutineStart.UNDISPATCHED) { runner.finished.first() }
        OfflineDownloads.start(runner, item, "Runner Films")
        val finished = withTimeout(30_000) { done.await() }
        assertEquals(-1, Arrays.mismatch(films.getValue("Beta.2002.mkv"), finished.file.readBytes()), "the first byte that differs")
        assertEquals(1, settings.downloadsNow().size)
    }

    @Test
    fun savesDownloadsToAFolderAndRemovesThemFromDownloads() = runBlocking {
        val settings = SettingsStore(File(root, "data-3"))
        val item = video("Alpha.2001.mkv")
        val bytes = Random(4).nextBytes(100_000)
        val saved = File(root, "downloads-3/Alpha.2001.mkv").apply { parentFile.mkdirs(); writeBytes(bytes) }
        val record = ResumeRecord.of(item, "Runner Films", 0, 0).copy(localPath = saved.path)
        DownloadIndex.add(settings, record)
        val unfinished = record.copy(messageId = record.messageId + 1, localPath = null)
        // A file found in Downloads and kept has no chat, and nothing that forbids saving it.
        val found = File(root, "downloads-3/Home video.mp4").apply { writeBytes(bytes) }
        DownloadIndex.keep(settings, found)
        val kept = settings.downloadsNow().single { it.chatId == 0L }
        // The name is taken in the folder, so the copy gets the next free one.
        val usb = File(root, "usb").apply { mkdirs() }
        File(usb, "Alpha.2001.mkv").writeText("someone else's")

        DesktopFolderExport.prepare(usb, listOf(
            DesktopFolderExport.Candidate(record, record.title, saved),
            DesktopFolderExport.Candidate(unfinished, "Not here", null),
            DesktopFolderExport.Candidate(kept, kept.title, found),
        ))
        val offer = DesktopFolderExport.state.value.offer!!
        assertEquals(2, offer.plan.items.size)
        assertEquals(1, offer.plan.unfinished)
        assertTrue(DesktopFolderExport.start(settings, offer, offer.plan.items, remove = true))
        val outcome = withTimeout(10_000) { DesktopFolderExport.state.first { it.outcome != null }.outcome!! }
        DesktopFolderExport.consume()

        assertEquals(2, outcome.copied)
        assertEquals(2, outcome.removed)
        assertEquals(1, outcome.skippedNotDownloaded)
        assertContentEquals(bytes, File(usb, "Alpha.2001 (2).mkv").readBytes())
        assertContentEquals(bytes, File(usb, "Home video.mp4").readBytes())
        assertFalse(saved.exists())
        assertTrue(settings.downloadsNow().isEmpty())
    }

    @Test
    fun housekeepingAndDeletedVideosLeaveTheHistory() = runBlocking {
        DesktopServices.start(File(root, "data-4"), File(root, "updates"))
        val settings = DesktopServices.settings
        val chat = PageQueries.cache.chats().first { it.title == "Runner Gone" }
        val item = PageQueries.cache.videos(chat.id).items.first { it.fileName == "Old.1999.mkv" }
        // TDLib never fetched it, so the watch cache's line for it goes.
        settings.recordCachedVideo(ResumeRecord.of(item, chat.title, 0, 0))
        DesktopStorage.housekeeping(null)
        assertTrue(settings.cachedVideosNow().isEmpty())

        settings.saveProgress(ResumeRecord.of(item, chat.title, 5_000, 60_000))
        DesktopServices.watched.watchLater.add(WatchLaterRecord.of(item, chat.title))
        // As the shell follows deletions: the video leaves Continue watching and Watch later (not the newer post's).
        val shell = ShellState(settings, DesktopServices.watched, DesktopDownloadRunner(settings, online))
        val following = launch { GoneVideos.follow(settings, shell.watched, shell::forgetVideo, {}) }
        File(root, "telegram/Runner Gone/Old.1999.mkv").delete()
        withTimeout(10_000) {
            settings.continueWatching.first { it.isEmpty() }
            shell.watched.watchLater.items.first { it.isEmpty() }
        }
        following.cancel()
    }

    /** A stream that fits only as a window asks to turn low-storage mode on: "Not now" refuses it, "Turn on" plays it. */
    @Test
    fun streamThatFitsOnlyAsAWindowAsksForLowStorageMode() = runBlocking {
        DesktopServices.start(File(root, "data-5"), File(root, "updates"))
        val item = tooBigToStream()
        suspend fun answer(yes: Boolean) =
            LowStorageQuestion.answered(withTimeout(10_000) { LowStorageQuestion.pending.filterNotNull().first() }, yes)

        val refused = async { runCatching { TelegramPlayerMedia(item, "Runner Room").open() } }
        answer(false)
        assertIs<NotEnoughRoom>(refused.await().exceptionOrNull())

        val media = TelegramPlayerMedia(item, "Runner Room")
        val played = async { media.open() }
        answer(true)
        withTimeout(10_000) { played.await() }
        media.release()
    }

    /** In low-storage mode only the window has to fit, so the same stream plays without the question. */
    @Test
    fun lowStorageModeStreamsAWindowWithoutAsking() = runBlocking {
        DesktopServices.start(File(root, "data-6"), File(root, "updates"))
        DesktopServices.settings.setLowStorageMode(true)
        val media = TelegramPlayerMedia(tooBigToStream(), "Runner Room")
        withTimeout(10_000) { media.open() }
        media.release()
    }
}
