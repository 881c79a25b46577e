package com.telronix.ui.browse

import androidx.compose.runtime.snapshots.Snapshot
import com.telronix.data.ChatKind
import com.telronix.data.ChatSummary
import com.telronix.data.HomeLayout
import com.telronix.data.HomeRow
import com.telronix.data.HomeRows
import com.telronix.data.OfflineDownloads
import com.telronix.data.PageQueries
import com.telronix.data.ResumeRecord
import com.telronix.data.SettingsStore
import com.telronix.data.ShelfEntry
import com.telronix.data.StandInSession
import com.telronix.data.WatchLaterRecord
import com.telronix.data.WatchedRecord
import com.telronix.data.WatchedStore
import com.telronix.desktop.ui.ShellState
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll

/**
 * Home's rows from chats on the Telegram stand-in: the model loads the feed's first pages, and the
 * rows come out as Continue watching, Recently added, a favourite chat, Watch later and New episodes.
 */
class HomeRowsTest {
    companion object {
        private lateinit var root: File

        @JvmStatic
        @BeforeAll
        fun signIn() {
            root = createTempDirectory("home-test").toFile()
            val served = File(root, "telegram")
            // Episodes one minute apart, so their dates order them.
            listOf("The.Expanse.S01E01.mkv", "The.Expanse.S01E02.mkv", "The.Expanse.S02E01.mkv").forEachIndexed { i, name ->
                File(served, "Shows/$name").apply { parentFile.mkdirs(); writeBytes(ByteArray(100)); setLastModified(1_700_000_000_000L + i * 60_000L) }
            }
            File(served, "Films/Heat.1995.1080p.mkv").apply { parentFile.mkdirs(); writeBytes(ByteArray(100)) }
            StandInSession.signIn(served, File(root, "tdlib"), "+44 7700 900125")
        }

        /** Leaves TDLib signed out, as the other Telegram tests expect to find it. */
        @JvmStatic
        @AfterAll
        fun signOut() = StandInSession.signOut()
    }

    @Test
    fun rowsComeFromTheChatsAndTheStores() = runBlocking<Unit> {
        val noDownloads = object : OfflineDownloads.Runner {
            override fun enqueue(request: com.telronix.data.DownloadRequest) = Unit
            override fun cancel(fileId: Int) = Unit
        }
        val state = ShellState(SettingsStore(File(root, "settings")), WatchedStore(File(root, "data")), noDownloads)
        val chats = PageQueries.cache.chats()
        val shows = chats.first { it.title == "Shows" }
        val films = chats.first { it.title == "Films" }
        val model = HomeViewModel({ state }, desktop = true)
        model.feed = chats
        model.requestRecent()
        val pages = withTimeout(10_000) { model.pages.first { it.keys.containsAll(chats.map { c -> c.id }) } }
        val first = pages.getValue(shows.id).items.first { it.code == "S01E01" }
        val resume = listOf(ResumeRecord.of(first, "Shows", positionMs = 60_000, durationMs = 600_000).copy(updatedAt = 1_700_000_000_000L))
        val later = listOf(WatchLaterRecord.of(pages.getValue(films.id).items.single(), "Films"))

        val rows = HomeRows.build(HomeLayout(), chats, setOf(films.id), resume, later, emptyList(), pages.mapValues { it.value.items })

        assertEquals(listOf("continue", "recent", "chat-${films.id}", "later", "new"), rows.map { it.key })
        val recent = rows[1] as HomeRow.Recent
        assertTrue(recent.loaded && recent.asRow)
        // One show of three episodes in two seasons, and the film.
        val show = recent.entries.filterIsInstance<ShelfEntry.Show>().single().series
        assertEquals(listOf(1, 2), show.seasons.map { it.number })
        assertTrue(recent.entries.any { it is ShelfEntry.Movie && it.item.title.startsWith("Heat") })
        assertEquals("Films", (rows[2] as HomeRow.Chat).title)
        // Posted after the user last played the show: the two later episodes.
        assertEquals(listOf("S02E01", "S01E02"), (rows[4] as HomeRow.NewEpisodes).episodes.map { it.item.code })

        // A Later card's "Remove from Watch Later" leaves the key on the shell, and the model takes it out.
        state.watched.watchLater.add(later.single())
        state.watchLaterPendingRemove = later.single().key
        Snapshot.sendApplyNotifications()
        withTimeout(10_000) { state.watched.watchLater.items.first { it.isEmpty() } }
    }

    @Test
    fun layoutTurnsRowsOnAndOff() {
        val resume = listOf(ResumeRecord(1, 2, 3, "Clip", positionMs = 10, durationMs = 100))
        fun keys(layout: HomeLayout) = HomeRows.build(layout, emptyList(), setOf(9L), resume, emptyList(), emptyList(), emptyMap()).map { it.key }

        assertEquals(emptyList(), keys(HomeLayout(false, false, false, false)))
        // With only the carousel on, the Recent row is still there to feed it, but not as a row.
        val chat = ChatSummary(5, "Films", ChatKind.Channel)
        val carousel = HomeRows.build(HomeLayout(true, false, false, false), listOf(chat), emptySet(), resume, emptyList(), emptyList(), emptyMap())
        assertEquals(listOf("recent"), carousel.map { it.key })
        assertTrue((carousel.single() as HomeRow.Recent).let { !it.asRow && !it.loaded })
        // No chats to read beside a Continue row: Recent asks to choose some.
        val rows = HomeRows.build(HomeLayout(), emptyList(), setOf(9L), resume, emptyList(), emptyList(), emptyMap())
        assertEquals(listOf("continue", "recent", "chat-9"), rows.map { it.key })
        assertTrue((rows[1] as HomeRow.Recent).noneChosen)
        // An empty library, with no chats or with chats of no videos: no rows, so Home shows its first-video card.
        assertEquals(emptyList(), keys(HomeLayout(starredRows = false, continueWatching = false)))
        assertEquals(emptyList(), HomeRows.build(HomeLayout(), listOf(chat), emptySet(), emptyList(), emptyList(), emptyList(), mapOf(5L to emptyList())))
    }

    @Test
    fun kidsLockLeavesOutOtherChatsVideos() {
        val cartoon = ResumeRecord(1, 1, 1, "Cartoon", positionMs = 10, durationMs = 100)
        val film = ResumeRecord(2, 1, 2, "Film", positionMs = 10, durationMs = 100)
        val later = listOf(WatchLaterRecord(1, 2, 3, "Cartoon 2"), WatchLaterRecord(2, 2, 4, "Film 2"))
        val rows = HomeRows.build(
            HomeLayout(recentlyAdded = false, carousel = false), emptyList(), setOf(1L, 2L), listOf(cartoon, film), later,
            emptyList(), emptyMap(), gate = setOf(1L),
        )
        assertEquals(listOf("continue", "chat-1", "later"), rows.map { it.key })
        assertEquals(listOf(cartoon), (rows[0] as HomeRow.Continue).records)
        assertEquals(listOf(later[0]), (rows[2] as HomeRow.WatchLater).records)
    }

    @Test
    fun finishedAndWatchedVideosDoNotContinue() {
        val open = ResumeRecord(1, 1, 1, "Open", positionMs = 10, durationMs = 100)
        val done = ResumeRecord(1, 2, 2, "Done", positionMs = 98, durationMs = 100)
        val marked = ResumeRecord(1, 3, 3, "Marked", positionMs = 10, durationMs = 100)
        val rows = HomeRows.build(
            HomeLayout(recentlyAdded = false, carousel = false), emptyList(), emptySet(), listOf(open, done, marked),
            emptyList(), listOf(WatchedRecord(1, 3, 3, "Marked")), emptyMap(),
        )
        assertEquals(listOf(open), (rows.single() as HomeRow.Continue).records)
        // Fewer videos than a row asks for: no row.
        assertEquals(emptyList(), HomeRows.build(HomeLayout(recentlyAdded = false, carousel = false), emptyList(), emptySet(), listOf(open), emptyList(), emptyList(), emptyMap(), minContinue = 2))
    }

    @Test
    fun emptyLoadedChatRowsAreDroppedWhileLoadingOnesStay() {
        assertEquals(null, HomeRows.withArt(HomeRow.Chat(1, "A", loaded = true), emptyMap()))
        val loading = HomeRow.Chat(2, "B")
        assertEquals(loading, HomeRows.withArt(loading, emptyMap()))
    }
}
