/*
 * Exercises BookmarkStore's add, setNote and delete. Reads go through new stores on the same
 * directory, so each check sees what was written to disk rather than in-memory state. Bookmarks
 * are kept apart by their two leading ids, here 5/42 and 6/1.
 */
package com.telronix.data

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

class BookmarkStoreTest {
    @Test
    fun bookmarksAreAddedEditedAndDeleted() = runBlocking {
        val dir = Files.createTempDirectory("bookmarks").toFile()
        try {
            val store = BookmarkStore(dir)
            // The note is trimmed on add, so " the duel " is held as "the duel" (checked at the
            // end).
            val late = store.add(5L, 42L, 90_000L, " the duel ")
            val early = store.add(5L, 42L, 30_000L)
            store.add(6L, 1L, 10_000L)
            store.setNote(early, "opening")
            // A second bookmark in the same second replaces the first.
            store.add(5L, 42L, 90_400L, "duel")

            // 90 400 ms falls in the same second as 90 000 ms, so it replaces that bookmark. The
            // two left come back ordered by position, even though they were added late-first.
            val marks = BookmarkStore(dir).bookmarks(5L, 42L).first()
            assertEquals(listOf(30_000L to "opening", 90_400L to "duel"), marks.map { it.positionMs to it.note })
            store.delete(marks[0])
            assertEquals(listOf("duel"), BookmarkStore(dir).bookmarks(5L, 42L).first().map { it.note })
            // Deleting from the 5/42 list leaves the 6/1 bookmark alone.
            assertEquals(1, BookmarkStore(dir).bookmarks(6L, 1L).first().size)
            // The object returned by the first add still holds its trimmed note after its stored
            // copy was replaced.
            assertEquals("the duel", late.note)
        } finally {
            dir.deleteRecursively()
        }
    }
}
