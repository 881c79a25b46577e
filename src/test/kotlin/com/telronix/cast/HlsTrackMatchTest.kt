/*
 * Checks that HLS renditions pair with the tracks a receiver reports, and that the list of active
 * track ids is rebuilt when the sound or subtitle choice changes. The three renditions and four
 * tracks are shared fixtures. The match map from HlsTrackMatch.match feeds activeIds, while
 * playing works from the renditions and tracks directly.
 */
package com.telronix.cast

import kotlin.test.Test
import kotlin.test.assertEquals

class HlsTrackMatchTest {
    private val en = HlsRendition(HlsRendition.Kind.Audio, "a1.m3u8", "English", "en", trackNumber = 1, isDefault = true)
    private val fr = HlsRendition(HlsRendition.Kind.Audio, "a2.m3u8", "French", "fr", trackNumber = 2)
    /**
     * The text rendition has no language and is found by a bare URI. The audio tracks below carry
     * full URLs ending in their rendition's URI, and the test expects both forms to match.
     */
    private val subs = HlsRendition(HlsRendition.Kind.Text, "s1000.m3u8", "Subs", null, fileId = 1000)
    private val tracks = listOf(
        RemoteTrack(1, RemoteTrack.Type.Video, null, null, null),
        RemoteTrack(2, RemoteTrack.Type.Audio, "English", "en", "http://h:1/x/a1.m3u8"),
        RemoteTrack(3, RemoteTrack.Type.Audio, "French", "fr", "http://h:1/x/a2.m3u8"),
        RemoteTrack(4, RemoteTrack.Type.Text, "Subs", null, "s1000.m3u8"),
    )

    /** Renditions pair with the receiver's tracks by URI; switching sound and subtitles swaps just those ids. */
    @Test
    fun switchesByMatchedIds() {
        val renditions = listOf(en, fr, subs)
        val matches = HlsTrackMatch.match(renditions, tracks)
        assertEquals(listOf(2L, 3L, 4L), renditions.map { matches[it]?.trackId })
        // Active ids [1, 2] contain track 2, which is English's match, so English is reported as
        // playing.
        assertEquals(en, HlsTrackMatch.playing(renditions, tracks, listOf(1, 2)))
        // From [1, 2], choosing French with subtitles keeps video id 1, swaps 2 for 3 and adds 4,
        // giving [1, 3, 4].
        assertEquals(listOf(1L, 3L, 4L), HlsTrackMatch.activeIds(matches, tracks, listOf(1, 2), fr, subs))
        // Choosing English with no subtitles swaps 3 back to 2 and drops 4, leaving [1, 2].
        assertEquals(listOf(1L, 2L), HlsTrackMatch.activeIds(matches, tracks, listOf(1, 3, 4), en, null))
    }
}
