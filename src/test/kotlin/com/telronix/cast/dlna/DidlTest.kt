package com.telronix.cast.dlna

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class DidlTest {
    /** Title and URL are escaped; the protocolInfo carries the mime type and DLNA flags, the length H:MM:SS.mmm. */
    @Test
    fun itemText() {
        val didl = Didl.item("Tom & Jerry", "http://h/v?a=1&b=2", "video/mp4", DlnaFeatures(null, byteSeek = false, live = true), 3_723_004)
        assertTrue("<dc:title>Tom &amp; Jerry</dc:title>" in didl)
        assertTrue("<upnp:class>object.item.videoItem</upnp:class>" in didl)
        assertTrue(
            "<res protocolInfo=\"http-get:*:video/mp4:DLNA.ORG_OP=00;DLNA.ORG_CI=1;DLNA.ORG_FLAGS=05700000000000000000000000000000\" " +
                "duration=\"1:02:03.004\">http://h/v?a=1&amp;b=2</res>" in didl,
        )
    }

    /** A sink list naming MKV, HEVC and AC-3 widens the caps; an empty one leaves MP4 only. */
    @Test
    fun sinkCapsFromProtocolInfo() {
        val caps = SinkCaps.parse("http-get:*:video/mp4:*,http-get:*:video/x-matroska:DLNA.ORG_PN=HEVC_MKV,http-get:*:audio/ac3:*").caps
        assertEquals(setOf("mp4", "mkv"), caps.containers)
        assertEquals(setOf("h264", "hevc"), caps.video)
        assertEquals(setOf("aac", "mp3", "ac3"), caps.audio)
        assertEquals(2160, caps.maxHeight)
        assertEquals(setOf("mp4"), SinkCaps.parse("").caps.containers)
    }
}
