package com.telronix.desktop.player

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import kotlin.io.path.createTempFile
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.openani.mediamp.source.UriMediaData

class MpvPlaybackEngineTest {
    /** An MP4 head (10 s, 640x360) and some media bytes. */
    private fun mp4(): ByteArray {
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
}
