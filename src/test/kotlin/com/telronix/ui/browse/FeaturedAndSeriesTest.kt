package com.telronix.ui.browse

import com.telronix.data.FeaturedPick
import com.telronix.data.HomeFeatured
import com.telronix.data.MediaItem
import com.telronix.data.SeriesShelf
import com.telronix.data.ShelfEntry
import com.telronix.data.VideoPage
import com.telronix.data.WatchPoint
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The carousel's choice and mix, shows grouped into seasons with the episode to play next, and "See all" paging. */
class FeaturedAndSeriesTest {
    private var nextId = 1L
    private fun video(name: String, date: Int = 0) = MediaItem(1, nextId++ shl 20, nextId.toInt(), name, fileName = name, date = date)

    @Test
    fun carouselTakesFilmsAndShowsInTurnWithTheirArt() {
        val entries = SeriesShelf.arrange(listOf(video("clip.mp4"), video("Heat.1995.mkv"), video("Dark.S01E01.mkv"), video("Dark.S01E02.mkv"), video("Alien.1979.mkv")))
        val fresh = HomeFeatured.pick(entries, 10)
        // The plain clip can't be matched online, so it is no pick.
        assertEquals(listOf("Heat", "Dark", "Alien"), fresh.map { it.series?.title ?: SeriesShelf.filmTitle(it.item) })
        val watching = listOf(video("Up.2009.mkv"), video("Jaws.1975.mkv"))
        val alien = fresh.last()
        // New and watched picks alternate; a pick without an online match is left out.
        val mixed = HomeFeatured.mix(fresh, watching, isNoId = { it.key == alien.key })
        assertEquals(listOf("Heat", "Up", "Dark", "Jaws"), mixed.map { it.series?.title ?: SeriesShelf.filmTitle(it.item) })
        assertTrue(HomeFeatured.mix(List(12) { FeaturedPick(ShelfEntry.Movie(video("Film$it.2000.mkv"))) }, emptyList()) { false }.size == HomeFeatured.MAX)
        // A lone episode is a show to look up, named by its show.
        val lone = FeaturedPick(ShelfEntry.Movie(video("Dark.S02E03.mkv")))
        assertTrue(lone.isShow)
        assertEquals("S02E03", lone.loneEpisodeCode)
    }

    @Test
    fun showsGroupIntoSeasonsAndPlayOnFromTheRightEpisode() {
        val eps = listOf("S01E01", "S01E02", "S02E01", "S02E02").mapIndexed { i, c -> video("Dark.$c.mkv", date = 100 + i) }
        val series = (SeriesShelf.arrange(eps.reversed()).single() as ShelfEntry.Show).series
        assertEquals(listOf(1 to 2, 2 to 2), series.seasons.map { it.number to it.episodes.size })
        assertEquals(eps, series.episodes)

        fun watch(watched: Set<Int>, points: Map<Int, Long> = emptyMap(), touched: Map<Int, Long> = emptyMap()) = SeriesWatch(
            { item -> points[eps.indexOf(item)]?.let { WatchPoint(it, 1000) } },
            { item -> eps.indexOf(item) in watched },
            { item -> touched[eps.indexOf(item)] },
        )
        // Nothing watched: the first episode.
        assertEquals(eps[0], watch(emptySet()).progress(series).next)
        // After the last watched one, not a skipped earlier one.
        assertEquals(eps[3], watch(setOf(0, 2)).progress(series).next)
        // One left part-way wins over the unwatched order.
        val started = watch(setOf(0), points = mapOf(2 to 300L), touched = mapOf(0 to 50_000L, 2 to 90_000L)).progress(series)
        assertEquals(eps[2] to 1, started.next to started.watched)
        assertNull(watch(setOf(0, 1, 2, 3)).progress(series).next)
        // Posted after the user last touched the show and not touched since.
        assertEquals(2, watch(setOf(0), touched = mapOf(0 to 101_500L)).newEpisodes(series))
        assertEquals(0, watch(emptySet()).newEpisodes(series))
    }

    @Test
    fun seeAllPagesOnAndWaitsForAScrollAfterAFailure() = runBlocking {
        var fail = true
        val feed = RowFeed("chat-1", next = 7) { from ->
            if (fail) error("offline")
            VideoPage(listOf(video("Heat.1995.mkv")), if (from == 7L) 0 else 1, 2)
        }
        assertTrue(feed.state.value.wants(scrolling = false))
        feed.loadMore()
        withTimeout(5_000) { while (feed.state.value.failure == null) delay(10) }
        assertTrue(!feed.state.value.wants(scrolling = false) && feed.state.value.wants(scrolling = true))
        fail = false
        feed.retry()
        withTimeout(5_000) { while (feed.state.value.entries == null) delay(10) }
        assertEquals(1, feed.state.value.entries!!.size)
        assertTrue(!feed.state.value.more)
    }
}
