/*
 * Tests MediaMapper.parse and formatSize, and the grouping built on parsed names:
 * SeriesShelf.arrange, EpisodeNeighbours and TelegramQualities.upload. The item helper builds
 * MediaItems whose title comes from parse, so items made from release names group just as parsed
 * names would.
 */
package com.telronix.data

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull

/** How file names become titles, episodes and shelves. */
class MediaMapperTest {

    /**
     * The id becomes the fileId as is and the messageId shifted left 20 bits, so id 2 gives
     * messageId 2 097 152.
     */
    private fun item(name: String, id: Long, size: Long = 100, chat: Long = 1) =
        MediaItem(chat, id shl 20, id.toInt(), MediaMapper.parse(name).title, fileName = name, sizeBytes = size)

    @Test
    fun releaseNamesGiveTitleEpisodeYearAndQuality() {
        val episode = MediaMapper.parse("The.Expanse.S02E05.1080p.WEB-DL.x265.mkv")
        // Dots become spaces in the title, x265 is tagged "HEVC", and 1080p is kept as a tag.
        assertEquals(MediaMapper.Named("The Expanse", 2, 5, null, listOf("1080p", "HEVC")), episode)
        assertEquals("S02E05", episode.code)
        // 2160p is tagged "4K", HDR is kept, and a year in parentheses is read as the year.
        assertEquals(MediaMapper.Named("Heat", year = 1995, tags = listOf("4K", "HDR")), MediaMapper.parse("Heat (1995) 2160p HDR.mp4"))
        // A year that opens the name is the title, not its year; the height fills in a missing resolution.
        assertEquals(MediaMapper.Named("1917", tags = listOf("720p")), MediaMapper.parse("1917.mkv", height = 720))
        // Underscores separate words, "3x04" reads as season 3 episode 4, and the trailing word is
        // left out of the title.
        assertEquals("Show 3x04", MediaMapper.parse("Show_3x04_final.avi").let { "${it.title} ${it.season}x0${it.episode}" })
    }

    @Test
    fun sizesReadLikePeopleSayThem() {
        assertEquals("512 B", MediaMapper.formatSize(512))
        // The units are binary: 1536 is 1.5 × 1024, and 700 << 20 is a whole 700 MB shown with no
        // decimal.
        assertEquals("1.5 KB", MediaMapper.formatSize(1536))
        assertEquals("700 MB", MediaMapper.formatSize(700L shl 20))
        // 1 503 238 554 is about 1.4 × 1 073 741 824, so it rounds to 1.4 GB.
        assertEquals("1.4 GB", MediaMapper.formatSize(1_503_238_554))
    }

    @Test
    fun episodesGroupIntoShowsAndFilmCopiesMerge() {
        // The ids are given newest first and the episodes out of order, to check that arrange
        // sorts them itself.
        val entries = SeriesShelf.arrange(
            listOf(
                item("Dark.S02E01.mkv", 5),
                item("Heat.1995.720p.mkv", 4, size = 700),
                item("Dark.S01E02.mkv", 3),
                item("Heat.1995.1080p.mkv", 2, size = 1400),
                item("Dark.S01E01.mkv", 1),
                item("holiday clip.mp4", 6),
            ),
        )
        // Three entries result: the Dark show, one merged Heat film, and the unparsed holiday
        // clip.
        assertEquals(3, entries.size)
        val show = assertIs<ShelfEntry.Show>(entries[0]).series
        assertEquals("Dark", show.title)
        // Episodes sort by season and then episode, whatever the input order.
        assertEquals(listOf("S01E01", "S01E02", "S02E01"), show.episodes.map { it.code })
        assertEquals(listOf(1, 2), show.seasons.map { it.number })
        // The bigger copy leads the film and carries both as versions.
        val film = assertIs<ShelfEntry.Movie>(entries[1]).item
        // The 1400-byte copy (id 2) leads, and its messageId is 2 shl 20.
        assertEquals(2 shl 20, film.messageId.toInt())
        assertEquals(2, film.versions.size)
        // The show and the film are posters; the plain clip is not.
        assertEquals(listOf(true, true, false), entries.map(SeriesShelf::isPoster))
    }

    @Test
    fun episodeStepsFollowSeasonOrder() {
        val all = listOf(item("Dark.S02E01.mkv", 3), item("Dark.S01E02.mkv", 2), item("Dark.S01E01.mkv", 1))
        // Stepping crosses the season boundary: S01E02's next episode is S02E01.
        val steps = EpisodeNeighbours.of(all[1], all)
        assertEquals("S01E01", steps.previous?.code)
        assertEquals("S02E01", steps.next?.code)
        assertEquals("S01E02", steps.tag)
        // An item with no episode code has no next step.
        assertNull(EpisodeNeighbours.of(item("clip.mp4", 9), all).next)
        // Another show in the chat with the same episode codes: the steps stay in the item's own show.
        val both = listOf(item("Lost.S01E02.mkv", 5), item("Lost.S01E03.mkv", 6)) + all
        assertEquals(all[2], EpisodeNeighbours.of(all[1], both).previous)
    }

    @Test
    fun uploadQualityStandsForItsReencodes() {
        val qualities = listOf(TelegramQuality(10, 1080, 900, upload = true), TelegramQuality(11, 480, 200, upload = false))
        val reencode = MediaItem(1, 1, 11, "Heat", sizeBytes = 200, qualities = qualities)
        // The item's own fileId is the 480 re-encode; upload returns the entry flagged upload,
        // with id 10 and 900 bytes.
        assertEquals(10, TelegramQualities.upload(reencode).fileId)
        assertEquals(900, TelegramQualities.upload(reencode).sizeBytes)
    }
}
