/*
 * Tests the search palette's pieces: Fuzzy scoring, local and recent chat lists, quality and
 * chat-type filters, the server query and its one-word fallback, and grouping copies of one title
 * into one result.
 */
package com.telronix.data

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The search palette's rules: loose matching, filters and fallbacks. */
class SearchTest {

    @Test
    fun fuzzyRanksWholeThenWordThenInnerThenScattered() {
        // Matching ignores case. The query at the start scores 80, at a word start 60, and inside
        // a word 40 (Breakdown). Letters scattered in order across words score 10, and no match
        // scores 0: "Unloaded" has no w.
        val scores = listOf("Downloads", "My downloads", "Unloaded", "Dark Own Nights", "Home")
            .map { Fuzzy.score(it, "down") }
        assertEquals(listOf(80, 60, 0, 10, 0), scores)
        assertEquals(40, Fuzzy.score("Breakdown", "down"))
        // A blank query gives every text the minimal score of 1.
        assertEquals(1, Fuzzy.score("Anything", " "))
    }

    @Test
    fun chatsMatchByTitleWithFavouritesFirst() {
        val chats = listOf(
            ChatSummary(1, "Movies HD", ChatKind.Channel, order = 3),
            ChatSummary(2, "Movies Old", ChatKind.Channel, order = 2),
            ChatSummary(3, "News", ChatKind.Channel, unreadCount = 4, order = 1),
        )
        // Both Movies chats match "movies", and favourite chat 2 comes ahead of chat 1.
        assertEquals(listOf(2L, 1L), GlobalSearch.localChats(chats, "movies", setOf(2)).map { it.id })
        // With no favourites and a limit of two, News (which has unread messages) comes first,
        // then chat 1; chat 2 is left out.
        assertEquals(listOf(3L, 1L), GlobalSearch.recentChats(chats, emptySet(), 2).map { it.id })
    }

    @Test
    fun filtersAdmitByQualityAndChatKind() {
        val hd = MediaItem(1, 1, 1, "Heat", fileName = "Heat.1995.1080p.mkv")
        // The quality is read from the file name: 1080p is admitted by FullHD and Any, but not by
        // UHD.
        assertTrue(SearchQuality.FullHD.admits(hd))
        assertFalse(SearchQuality.UHD.admits(hd))
        assertTrue(SearchQuality.Any.admits(hd))
        assertTrue(SearchChatType.Channels.admits(ChatKind.Channel))
        assertFalse(SearchChatType.Groups.admits(ChatKind.Channel))
        // The Saved chat counts as private.
        assertTrue(SearchChatType.Private.admits(ChatKind.Saved))
    }

    @Test
    fun serverQueryDropsQualityWordsAndFallsBackToOneWord() {
        val query = SearchQuery("dune part two 4K")
        // The "4K" quality word is dropped from the text sent to the server.
        assertEquals("dune part two", query.server)
        assertEquals("dune", AllChatsSearch.fallbackQuery("dune part"))
        // A single word has nothing shorter to fall back to, so the result is null.
        assertNull(AllChatsSearch.fallbackQuery("dune"))
        assertTrue(SearchQuery("  ").isEmpty())
    }

    @Test
    fun copiesOfOneTitleFormOneResult() {
        // The same title in two chats with differently written names forms one group. The
        // 1400-byte copy (fileId 2) leads and carries both copies as versions, and the Dark
        // episode forms its own show group.
        val groups = ResultGroup.of(
            listOf(
                MediaItem(1, 1, 1, "Heat", fileName = "Heat.1995.720p.mkv", sizeBytes = 700),
                MediaItem(2, 2, 2, "Heat", fileName = "heat 1995 1080p.mp4", sizeBytes = 1400),
                MediaItem(1, 3, 3, "Dark", fileName = "Dark.S01E01.mkv"),
            ),
        )
        assertEquals(2, groups.size)
        assertEquals(2, groups[0].lead.fileId)
        assertEquals(2, groups[0].asItem().versions.size)
        assertTrue(groups[1].isShow)
    }
}
