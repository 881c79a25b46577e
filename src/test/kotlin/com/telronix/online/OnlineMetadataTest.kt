/*
 * Runs OnlineMetadata against a MetadataStandIn server, fed from a catalogue.json written for each
 * test with one accepted key, two films and one show with episode names and skip segments. The
 * server's properties are copied into system properties so the clients reach it. The tests cover
 * caching and purging, a refused key, episode names and skip times, a picked match and its reset,
 * the featured carousel, and the matching rule in bestChoice. Tests using OnlineMetadata.current
 * switch it on, then off again in finally.
 */
package com.telronix.online

import com.telronix.data.EpisodeSteps
import com.telronix.data.MediaItem
import com.telronix.data.DownloadRequest
import com.telronix.data.FeaturedPick
import com.telronix.data.OfflineDownloads
import com.telronix.data.SettingsStore
import com.telronix.data.ShelfEntry
import com.telronix.data.WatchedStore
import com.telronix.desktop.player.videoIds
import com.telronix.desktop.ui.ShellState
import com.telronix.desktop.ui.correctWithOthers
import com.telronix.desktop.ui.correctWithoutPick
import com.telronix.ui.browse.posterPickerQuery
import com.telronix.ui.online.completeFeatured
import com.telronix.stubs.online.MetadataStandIn
import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

/** Online metadata against the TMDB / IntroDB stand-in, and the rule that picks a title's match. */
class OnlineMetadataTest {
    private val root = Files.createTempDirectory("metadata").toFile()
    private val matrix = MediaItem(1, 2, 3, "The Matrix", fileName = "The.Matrix.1999.1080p.mkv")

    private fun standIn() = MetadataStandIn(File(root, "catalogue").apply {
        mkdirs()
        // The recap's end comes before its start, and the outro is listed before the intro, so the
        // skip-times test checks both the dropping and the sorting by start.
        resolve("catalogue.json").writeText("""{"keys": ["good-key"], "works": [
            {"id": 604, "title": "The Matrix Reloaded", "year": 2003, "imdb": "tt0234215"},
            {"id": 603, "title": "The Matrix", "year": 1999, "imdb": "tt0133093", "poster": "/matrix.jpg", "backdrop": "/matrix-wide.jpg"},
            {"id": 63639, "show": true, "title": "The Expanse", "year": 2015, "imdb": "tt3230854",
             "seasons": {"1": ["Dulcinea", "The Big Empty"]},
             "segments": {"S01E02": {"outro": {"start_ms": 2500000, "end_ms": 2600000},
                "intro": {"start_ms": 60000, "end_ms": 90000}, "recap": {"start_ms": 5000, "end_ms": 1000}}}}]}""")
    }).also { it.properties.forEach(System::setProperty) }

    /**
     * A separate client with its own settings file and cache, switched on with the given key.
     */
    private fun client(key: String) = OnlineMetadata(File(root, "m.json"), File(root, "cache")).apply {
        enabled = true
        ownKey = key
    }

    @Test
    fun aTitleIsFetchedOnceThenReadFromTheCacheUntilPurged() = runBlocking {
        standIn().use { standIn ->
            System.setProperty("telronix.home", File(root, "home").path)
            val online = OnlineMetadata.current!!
            // Starts from an empty cache, so the request count below covers one lookup.
            online.purge()
            online.ownKey = "good-key"
            online.enabled = true
            try {
                // Of the two films only id 603 has the exact title, so it is the expected match.
                assertEquals(VideoIds("tt0133093", 603), videoIds(matrix))
                val asked = standIn.requests.size
                // Saving the key forgets the matches made, not the answers fetched.
                online.ownKey = "good-key"
                assertEquals(VideoIds("tt0133093", 603), videoIds(matrix))
                // Setting the same key again triggers no new request, because the answers come
                // from the cache.
                assertEquals(asked, standIn.requests.size)
                assertTrue(online.cacheBytes() > 0)
                online.purge()
                assertEquals(0L, online.cacheBytes())
                assertEquals(VideoIds("tt0133093", 603), videoIds(matrix))
                // After purge the same lookup asks the server again, doubling the count.
                assertEquals(2 * asked, standIn.requests.size)
            } finally {
                // Switched off so the shared client does not stay enabled for other tests.
                online.enabled = false
            }
        }
    }

    @Test
    fun aRefusedKeyIsSaidAndLooksNothingUp() = runBlocking {
        standIn().use {
            val online = client("bad-key")
            assertNull(online.match(matrix))
            assertEquals(TmdbState.OwnKeyRefused, online.tmdbState())
        }
    }

    @Test
    fun anEpisodeGetsItsNameAndItsSkipSegmentsInTimeOrder() = runBlocking {
        standIn().use {
            val online = client("good-key")
            val episode = MediaItem(1, 5, 6, "The Expanse", fileName = "The.Expanse.S01E02.720p.mkv")
            // Episode 2 of season 1 is the second name in the list, joined to the tag with a dot.
            assertEquals("S01E02 · The Big Empty", EpisodeNames.named(EpisodeSteps(tag = "S01E02"), episode, online).tag)
            // The recap that ends before it starts is dropped.
            assertEquals(
                listOf(SkipSegment(SkipSegment.Kind.Intro, 60_000, 90_000), SkipSegment(SkipSegment.Kind.Outro, 2_500_000, 2_600_000)),
                online.skipTimes(episode),
            )
            online.skipTimes = false
            assertEquals(emptyList(), online.skipTimes(episode))
        }
    }

    @Test
    fun aPickedPosterIsTheMatchUntilItIsReset() = runBlocking {
        standIn().use {
            val online = client("good-key")
            val dir = File(root, "settings").apply { mkdirs() }
            val state = ShellState(SettingsStore(dir), WatchedStore(dir), object : OfflineDownloads.Runner {
                override fun enqueue(request: DownloadRequest) = Unit
                override fun cancel(fileId: Int) = Unit
            })
            // Among the choices searched for the Matrix item, exactly one must have id 604.
            val reloaded = online.choices(posterPickerQuery(matrix, null)).single { it.tmdbId == 604 }
            // Saving Reloaded as the pick makes it the match although its title differs.
            correctWithOthers(state, matrix, emptyList(), reloaded.pick)
            assertEquals(VideoIds("tt0234215", 604), online.match(matrix)?.ids)
            correctWithoutPick(state, matrix)
            // Without the pick, the rule's own match, 603, comes back.
            assertEquals(VideoIds("tt0133093", 603), online.match(matrix)?.ids)
        }
    }

    @Test
    fun theCarouselKeepsThePicksWithOnlineArt() = runBlocking {
        standIn().use {
            System.setProperty("telronix.home", File(root, "home").path)
            val online = OnlineMetadata.current!!
            online.ownKey = "good-key"
            online.enabled = true
            try {
                val picks = listOf(matrix, MediaItem(1, 9, 4, "Reloaded", fileName = "The.Matrix.Reloaded.2003.mkv"))
                    .map { FeaturedPick(ShelfEntry.Movie(it)) }
                // Only the Matrix entry has a poster and a backdrop in the catalogue, so only its
                // key is kept.
                assertEquals(setOf(picks[0].key), completeFeatured(picks, this, 2))
            } finally {
                online.enabled = false
            }
        }
    }

    @Test
    fun theMatchHasTheSameTitleAndAYearOffByOneAtMost() {
        // Only id, title and year vary, and the other fields are fixed.
        fun dune(id: Int, title: String, year: Int) = PosterChoice(id, false, title, null, year, "", null, null, "en", null)
        val (old, new, two) = listOf(dune(841, "Dune", 1984), dune(438631, "Dune", 2021), dune(693134, "Dune: Part Two", 2024))
        assertEquals(new, OnlineMetadata.bestChoice(TitleQuery("Dune", 2021), listOf(old, new, two)))
        // 2022 is one year from 2021, which is close enough, while 1984 is far off.
        assertEquals(new, OnlineMetadata.bestChoice(TitleQuery("Dune", 2022), listOf(old, new)))
        // Without a year, TMDB's order decides.
        assertEquals(old, OnlineMetadata.bestChoice(TitleQuery("dune"), listOf(old, new)))
        // 1990 is more than a year from both 1984 and 2021.
        assertNull(OnlineMetadata.bestChoice(TitleQuery("Dune", 1990), listOf(old, new)))
        // A partial title is not the same title, so nothing matches.
        assertNull(OnlineMetadata.bestChoice(TitleQuery("Dune Part"), listOf(two)))
    }
}
