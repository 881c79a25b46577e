package com.telronix.cast

import com.telronix.cast.dlna.forDlna
import kotlin.test.Test
import kotlin.test.assertEquals

class CastFormatsTest {
    private val cast = ReceiverCaps.forModel("Chromecast")
    private fun audio(n: Int, codec: String) = MediaProbe.Audio(n, codec, null, null, 2, n == 1)
    private fun probe(container: String, video: String, vararg sound: MediaProbe.Audio, height: Int = 1080) =
        MediaProbe(container, 60_000, MediaProbe.Video(video, height * 16 / 9, height), sound.toList(), emptyList())

    /** MP4 with two playable sound tracks: as is first, HLS to switch sound, a remux last; DLNA loses HLS. */
    @Test
    fun planOrdersRoutes() {
        val plan = CastFormats.plan(probe("mp4", "h264", audio(1, "aac"), audio(2, "opus")), cast, null, false, false)
        val both = listOf(audio(1, "aac"), audio(2, "opus"))
        assertEquals(listOf(CastRoute.Direct, CastRoute.Hls(both, 1), CastRoute.Remux(1)), plan.routes)
        assertEquals(listOf(CastRoute.Direct, CastRoute.Remux(1)), plan.forDlna().routes)
        // Asking for the second track rules out the file as is, which plays the first.
        assertEquals(listOf(CastRoute.Hls(both, 2), CastRoute.Remux(2), CastRoute.Direct),
            CastFormats.plan(probe("mp4", "h264", *both.toTypedArray()), cast, 2, false, false).routes)
    }

    /** Sound the receiver can't play is converted; a picture it can't decode or show is refused. */
    @Test
    fun unplayablePartsConvertOrRefuse() {
        assertEquals(listOf(CastRoute.ConvertAudio(1)), CastFormats.plan(probe("mkv", "h264", audio(1, "ac3")), cast, null, false, false).routes)
        assertEquals(CastRefusal.VideoCodec, CastFormats.plan(probe("mkv", "hevc", audio(1, "aac")), cast, null, false, false).refusal)
        assertEquals(CastRefusal.Resolution, CastFormats.plan(probe("mp4", "h264", height = 2160), cast, null, false, false).refusal)
        assertEquals(listOf(CastRoute.Direct, CastRoute.Remux(1)), CastFormats.plan(probe("mp4", "hevc", audio(1, "aac"), height = 2160),
            ReceiverCaps.forModel("Chromecast Ultra"), null, false, false).routes)
    }
}
