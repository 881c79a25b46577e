/*
 * Builds a small Matroska file with TestMedia and checks what MediaProbe reads from its header:
 * the container name, the duration, the video codec and size, the sound tracks, and the one
 * subtitle track.
 */
package com.telronix.cast

import com.telronix.cast.TestMedia.el
import com.telronix.cast.TestMedia.text
import com.telronix.cast.TestMedia.track
import com.telronix.cast.TestMedia.uint
import kotlin.test.Test
import kotlin.test.assertEquals

class MediaProbeTest {
    /** Matroska's Info and Tracks give the length, picture, and numbered sound tracks with their languages. */
    @Test
    fun readsMatroskaHeader() {
        val file = TestMedia.mkv(90_500f,
            track(1, 1, "V_MPEG4/ISO/AVC", el(0xE0, uint(0xB0, 1920), uint(0xBA, 1080))),
            track(2, 2, "A_AAC", text(0x22B59C, "jpn") + uint(0x88, 0)),
            track(3, 2, "A_AC3", text(0x22B59C, "eng")),
            track(4, 17, "S_HDMV/PGS"))
        // The 90 500 ms float written by mkv comes back as the whole number 90 500.
        val probe = MediaProbe.of(FileCastSource(file), file.name)
        assertEquals("mkv", probe.container)
        assertEquals(90_500, probe.durationMs)
        assertEquals(MediaProbe.Video("h264", 1920, 1080), probe.video)
        // Sound tracks are renumbered 1 and 2 in file order, even though their Matroska track
        // numbers are 2 and 3. Codec ids become short names. The last field is false for the track
        // that carries a zero 0x88 element and true for the track without one.
        assertEquals(listOf(MediaProbe.Audio(1, "aac", null, "jpn", 0, false), MediaProbe.Audio(2, "ac3", null, "eng", 0, true)), probe.audio)
        // The PGS track is listed in text but reports isText as false.
        assertEquals(false, probe.text.single().isText)
    }
}
