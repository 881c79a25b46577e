/*
 * Runs OnlineSubtitles against a SubtitlesStandIn service configured for each test with one app
 * key and one free download. It also has user ann, allowed two downloads, and one English subtitle
 * keyed by the test video's hash. The video is a 128 KiB file built so its movie hash is known in
 * advance. The tests check that hash, a sign-in, and a search and download that spend one of ann's
 * downloads. They also check the status computed from the account's token, remaining count and
 * reset time. OnDisk lets the player's subtitle helpers read the video from disk.
 */
package com.telronix.online

import androidx.compose.runtime.mutableStateOf
import com.telronix.data.EpisodeSteps
import com.telronix.data.MediaItem
import com.telronix.desktop.player.PlayerMedia
import com.telronix.desktop.player.buildSubtitleTarget
import com.telronix.desktop.player.downloadSubtitle
import com.telronix.i18n.L
import com.telronix.stubs.online.SubtitlesStandIn
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlin.test.fail
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/** The subtitle account and search against the OpenSubtitles stand-in, the movie hash and the quota states. */
class OnlineSubtitlesTest {
    private val root = Files.createTempDirectory("subtitles").toFile()
    private val srt = "1\n00:00:01,000 --> 00:00:02,000\nWake up, Neo.\n"

    /** 128 KiB whose first word reads 1 and last word 2, little-endian: its hash is 0x20000 + 1 + 2. */
    private val video = File(root, "The.Matrix.1999.mkv").apply {
        // Size 131072 is 0x20000, and the first and last 8-byte words add 1 and 2, giving 0x20003.
        writeBytes(ByteBuffer.allocate(128 * 1024).order(ByteOrder.LITTLE_ENDIAN).putLong(0, 1).putLong(128 * 1024 - 8, 2).array())
    }

    private fun standIn() = SubtitlesStandIn(File(root, "service").apply {
        mkdirs()
        resolve("matrix.en.srt").writeText(srt)
        resolve("subtitles.json").writeText("""{"apiKeys": ["app-key"], "freeDownloads": 1,
            "users": [{"username": "ann", "password": "pw", "allowed": 2}],
            "subtitles": [{"file": "matrix.en.srt", "language": "en", "hash": "0000000000020003", "release": "The.Matrix.1999.1080p", "downloads": 10}]}""")
    }).also { it.properties.forEach(System::setProperty) }

    private fun online() = OnlineSubtitles(File(root, "account.json"), File(root, "cache"))

    @Test
    fun theMovieHashIsTheSizePlusTheWordsAtBothEnds() = runBlocking {
        assertEquals("0000000000020003", MovieHash.of(video))
        // A file under 64 KiB is read once from each end, its last word padded with zeros.
        val small = File(root, "small").apply { writeBytes(byteArrayOf(1, 0, 0, 0, 0, 0, 0, 0, 2, 0)) }
        // The 10-byte file is both the first and the last chunk: words 1 and 2 (from bytes 2, 0
        // padded) add 3 each time, and with size 10 that gives 16.
        assertEquals("%016x".format(10 + 3 + 3), MovieHash.of(small))
    }

    @Test
    fun signInThenFindTheSubtitleOfThisFileAndLoadIt() = runBlocking {
        standIn().use {
            System.setProperty("telronix.home", File(root, "home").path)
            val online = online()
            assertEquals(L.onlineWrongPassword, online.signIn("ann", "nope"))
            // Success returns null, and the spaces around the name do not stop the sign-in.
            assertNull(online.signIn(" ann ", "pw"))
            // Two of two downloads left, as allowed for ann.
            assertEquals(OnlineStatus.SignedIn(2, 2), online.status(online.account.value))

            val item = MediaItem(1, 2, 3, "The Matrix", fileName = video.name, sizeBytes = video.length())
            // The target carries the same hash as the video file on disk.
            val target = buildSubtitleTarget(item, mutableStateOf(OnDisk(item, video)))
            assertEquals("0000000000020003", target.hash)
            val hit = online.search(target).hits.single()
            assertTrue(hit.hashMatch)

            var loaded: File? = null
            // Any notice fails the test, and the first callback keeps the file that was loaded.
            downloadSubtitle(online, hit, { file, _ -> loaded = file }, {}, target, { fail("notice $it") }, {})
            assertEquals(srt, loaded?.readText())
            // Named after the video, with the language added before .srt.
            assertEquals("The.Matrix.1999.en.srt", loaded?.name)
            // The download spent one of ann's two.
            assertEquals(OnlineStatus.SignedIn(1, 2), online.status(online.account.value))
        }
    }

    @Test
    fun quotaStates() = runBlocking {
        val online = online()
        val now = 1_000_000L
        assertEquals(OnlineStatus.SignedOut, online.status(SubtitleAccount(), now))
        // No downloads are left and the reset is still 5 ahead of now, so the quota stays used
        // until resetAt.
        assertEquals(OnlineStatus.QuotaUsed(now + 5), online.status(SubtitleAccount(token = "t", allowed = 5, remaining = 0, resetAt = now + 5), now))
        // Once the reset time has passed, the day's downloads are whole again.
        assertEquals(OnlineStatus.SignedIn(5, 5), online.status(SubtitleAccount(token = "t", allowed = 5, remaining = 0, resetAt = now - 5), now))

        standIn().use {
            // Built directly from the video's name and hash, with English asked for.
            val target = SubtitleTarget(video.name, 0, "0000000000020003", null, listOf("en"), null, null)
            val hit = online.search(target).hits.single()
            // Signed out, this spends the service's single free download.
            online.download(hit, target)
            // After purge the next download goes back to the service, which refuses it.
            online.purge()
            // Not signed in, the one free download is spent: the next is refused and the hit blocked.
            val free = assertThrows<NoticeError> { runBlocking { online.download(hit, target) } }.notice
            assertEquals(false, assertIs<SubtitleNotice.Quota>(free).signedIn)
            assertIs<OnlineStatus.FreeQuotaUsed>(online.status(online.account.value))
            // The refusal is remembered for this hit.
            assertEquals(free, online.blockedFor(hit))
            // A sign-in the service no longer knows has expired.
            online.store.update { it.copy(username = "ann", token = "forgotten") }
            assertEquals(SubtitleNotice.Expired, assertThrows<NoticeError> { runBlocking { online.download(hit, target) } }.notice)
            assertEquals(OnlineStatus.Expired("ann"), online.status(online.account.value))
        }
    }

    /** A video on this device, as the player holds it. */
    private class OnDisk(override val item: MediaItem, private val file: File) : PlayerMedia {
        override val chatTitle = ""
        override val downloaded = MutableStateFlow(1f)
        /**
         * open throws, since these tests never play the video.
         */
        override suspend fun open() = error("not played here")
        override suspend fun episodes() = EpisodeSteps()
        override fun episode(other: MediaItem): PlayerMedia? = null
        override suspend fun tdlibVersion() = ""
        override fun release() = Unit
        override suspend fun localFile() = file
    }
}
