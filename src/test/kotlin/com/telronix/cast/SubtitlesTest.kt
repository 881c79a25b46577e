package com.telronix.cast

import kotlin.test.Test
import kotlin.test.assertEquals

class SubtitlesTest {
    /** SRT becomes WebVTT; shifted for a stream starting 2 s in, cues over by then are dropped. */
    @Test
    fun srtToShiftedVtt() {
        val vtt = Subtitles.toVtt("1\r\n00:00:01,000 --> 00:00:01,500\r\nGone\r\n\r\n2\r\n00:00:03,000 --> 00:00:04,250\r\nKept\r\n", "srt")
        assertEquals("WEBVTT\n\n1\n00:00:01.000 --> 00:00:01.500\nGone\n\n2\n00:00:03.000 --> 00:00:04.250\nKept\n", vtt)
        assertEquals("WEBVTT\n\n1\n\n2\n00:00:01.000 --> 00:00:02.250\nKept\n\n", Subtitles.shift(vtt, -2_000))
        // WebVTT cue times may leave out the hours.
        assertEquals("WEBVTT\n\n00:00:03.000 --> 00:00:04.000\nx\n\n", Subtitles.shift("WEBVTT\n\n00:05.000 --> 00:06.000\nx\n", -2_000))
    }
}
