package com.telronix.desktop.player

import com.telronix.player.SubtitleMode
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.IOException
import kotlin.io.path.createTempFile
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.openani.mediamp.source.UriMediaData

/** An MP4 head (10 s, 640x360) and some media bytes. */
internal fun mp4(): ByteArray {
    fun box(type: String, body: ByteArray) = ByteArrayOutputStream().also {
        DataOutputStream(it).apply { writeInt(body.size + 8); writeBytes(type); write(body) }
    }.toByteArray()
    val mvhd = ByteArrayOutputStream().also {
        DataOutputStream(it).apply { writeInt(0); writeInt(0); writeInt(0); writeInt(1000); writeInt(10_000); write(ByteArray(80)) }
    }.toByteArray()
    val tkhd = ByteArrayOutputStream().also {
        DataOutputStream(it).apply { write(ByteArray(4 + 20 + 52)); writeInt(640 shl 16); writeInt(360 shl 16) }
    }.toByteArray()
    return box("ftyp", "isom".toByteArray()) + box("moov", box("mvhd", mvhd) + box("trak", box("tkhd", tkhd))) +
        box("mdat", ByteArray(200_000))
}

class MpvPlaybackEngineTest {
    /**
     * Opening reads the length and size into the status and starts playing; a seek holds the
     * clock until it lands where it was sent; a reopen keeps the length.
     */
    @Test
    fun opensPlaysAndSeeks(): Unit = runBlocking {
        val file = createTempFile("clip", ".mp4").toFile().apply { writeBytes(mp4()) }
        val engine = MpvPlaybackEngine("no")
        withTimeout(5_000) {
            engine.open(UriMediaData(file.path), 0, OpenPrefs())
            val playing = engine.state.first { it.opened && it.playing && it.durationMs > 0 && it.videoWidth != null }
            assertEquals(10_000, playing.durationMs)
            assertEquals(640 to 360, playing.videoWidth to playing.videoHeight)

            // Not asserted pending here: a local file lands the seek at once, racing the check.
            engine.seekTo(6_000)
            val landed = engine.state.first { !it.seekPending }
            assertTrue(landed.positionMs >= 6_000)
            assertFalse(landed.error != null)

            // Reopening the same media emits no new properties; its length must still show.
            engine.open(UriMediaData(file.path), 0, OpenPrefs())
            assertEquals(10_000, engine.state.value.durationMs)
        }
        engine.close()
        file.delete()
    }

    /**
     * Subtitles open in the wanted language as the mode says: Automatic only under sound in another
     * language, Always whenever there are any, Forced only on a forced track; Off shows none.
     */
    @Test
    fun subtitlesOpenAsTheSettingsSay() {
        val engine = MpvPlaybackEngine("no")
        fun audio(lang: String) = MediaTrack(1, TrackType.Audio, null, lang, "aac", 2, true, true, false)
        val subs = listOf(
            MediaTrack(1, TrackType.Subtitle, null, "fra", "subrip", null, false, false, false, forced = true),
            MediaTrack(2, TrackType.Subtitle, null, "eng", "subrip", null, false, false, false),
        )
        val english = OpenPrefs(subtitleLanguage = "en")
        assertEquals(2, engine.subtitleFor(subs + audio("fra"), english))
        assertNull(engine.subtitleFor(subs + audio("eng"), english))
        assertEquals(1, engine.subtitleFor(subs + audio("eng"), OpenPrefs(subtitleLanguage = "de", subtitleMode = SubtitleMode.Always)))
        assertEquals(1, engine.subtitleFor(subs + audio("fra"), english.copy(subtitleMode = SubtitleMode.ForcedOnly)))
        assertNull(engine.subtitleFor(subs + audio("fra"), english.copy(subtitlesOff = true)))
        engine.close()
    }

    /** Stopping lets go of the media, so a streamed file's space can be given back once the player is left. */
    @Test
    fun stopLetsGoOfTheMedia(): Unit = runBlocking {
        val file = createTempFile("clip", ".mp4").toFile().apply { writeBytes(mp4()) }
        val bytes = LocalFileBytes(file)
        val engine = MpvPlaybackEngine("no")
        withTimeout(5_000) {
            engine.open(TdMediaData(bytes, "tg://1/2/clip.mp4"), 0, OpenPrefs())
            engine.state.first { it.opened }
        }
        engine.stop()
        assertFailsWith<IOException> { bytes.read(0, ByteArray(1), 0, 1) }
        engine.close()
        file.delete()
    }

    /** An open left while its bytes are still coming fails later without touching the video opened after it. */
    @Test
    fun aLeftOpenLeavesTheNextVideoAlone(): Unit = runBlocking {
        val file = createTempFile("clip", ".mp4").toFile().apply { writeBytes(mp4()) }
        val asked = CompletableDeferred<Unit>()
        val gate = CompletableDeferred<Unit>()
        val stalled = object : StreamBytes {
            override val size = 1_000_000L
            override fun cachedAvailable(position: Long): Long? = null
            override suspend fun awaitBytesAt(position: Long): Long {
                asked.complete(Unit)
                gate.await()
                throw IOException("File 7 is not on disk yet")
            }
            override fun read(position: Long, buffer: ByteArray, offset: Int, length: Int) = 0
            override fun close() = Unit
        }
        val engine = MpvPlaybackEngine("no")
        withTimeout(5_000) {
            val left = launch { engine.open(TdMediaData(stalled, "tg://1/7/left.mp4"), 0, OpenPrefs()) }
            asked.await()
            left.cancel()
            engine.open(UriMediaData(file.path), 0, OpenPrefs())
            gate.complete(Unit)
            left.join()
        }
        assertNull(engine.state.value.error)
        assertTrue(engine.state.value.opened)
        engine.close()
        file.delete()
    }
}
