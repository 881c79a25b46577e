/*
 * Checks the History page. It builds a selection over Continue cards with toggle and a range
 * extend, removes the selected cards together and undoes that back into their places. It clears
 * Watch later with its undo, and checks that a rendered page names each Continue card after its
 * episode's file without the extension.
 */
package com.telronix.desktop.ui

import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.telronix.data.DownloadRequest
import com.telronix.data.HistoryEdits
import com.telronix.data.MediaItem
import com.telronix.data.OfflineDownloads
import com.telronix.data.ResumeRecord
import com.telronix.data.SettingsStore
import com.telronix.data.WatchLaterRecord
import com.telronix.data.WatchedStore
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.extension.ExtendWith

/** The History page's cards, its selection and its removals, undone through the page's own edits. */
@ExtendWith(OnEventThread::class)
class HistoryEditsTest {
    @Test
    fun selectedCardsAreRemovedTogetherAndComeBackInPlace() = runBlocking {
        val dir = Files.createTempDirectory("history").toFile()
        val settings = SettingsStore(dir)
        val watched = WatchedStore(dir)
        // The cards have distinct update times, which gives the list a fixed order to compare
        // before and after.
        val cards = (1..4).map { ResumeRecord(10, it.toLong(), it, "Part $it", "Course", durationMs = 60_000, positionMs = 5_000, updatedAt = 100L + it) }
        cards.forEach { settings.saveProgress(it) }
        val ids = settings.continueWatching.value.map { it.key }
        // The selection maps a grid index to that card's key, and an index out of range gives
        // null.
        val selection = GridSelection(history = true) { ids.getOrNull(it) }
        selection.toggle(0)
        // Toggle 0, then extend to 2, selects 0 to 2; toggling 1 takes it out again, leaving 0 and
        // 2.
        selection.extend(2)
        selection.toggle(1)
        assertEquals(setOf(ids[0], ids[2]), selection.ids)

        val picked = settings.continueWatching.value.filter { selection.isSelected(it.key) }
        // Removes both cards in one step and returns a single undo record that counts both.
        val undo = continuePageRemoveCards(settings, watched, picked)
        assertEquals(2, undo.count)
        assertEquals(listOf(ids[1], ids[3]), settings.continueWatching.value.map { it.key })
        HistoryEdits.undo(settings, watched, undo)
        // Undo puts both cards back in their former places, not at the end.
        assertEquals(ids, settings.continueWatching.value.map { it.key })

        // Watch later's "clear all" empties it, and its undo puts every card back.
        watched.watchLater.add(WatchLaterRecord.of(MediaItem(3, 1, 1, "Ronin"), "Films"))
        // Returns an undo record for everything it removed.
        val cleared = watchLaterClearAll(settings, watched)
        assertEquals(0, watched.watchLater.items.value.size)
        HistoryEdits.undo(settings, watched, cleared)
        assertEquals(listOf("Ronin"), watched.watchLater.items.value.map { it.title })
    }

    @Test
    fun continueCardsNameTheirEpisodes() = runBlocking {
        val dir = Files.createTempDirectory("history").toFile()
        val settings = SettingsStore(dir)
        (1..3).forEach { settings.saveProgress(ResumeRecord(10, it.toLong(), it, "Tears of Steel", "Series", "Tears of Steel S01E0$it.mp4", durationMs = 60_000, positionMs = 5_000)) }
        val noDownloads = object : OfflineDownloads.Runner {
            override fun enqueue(request: DownloadRequest) = Unit
            override fun cancel(fileId: Int) = Unit
        }
        // Renders HistoryPage into an off-screen image, with no window.
        val scene = ImageComposeScene(1280, 800) { HistoryPage(ShellState(settings, WatchedStore(dir), noDownloads)) }
        try {
            scene.render()
            // Collects every text in the unmerged semantics tree, so each card's title shows up on
            // its own.
            fun texts(node: SemanticsNode): List<String> =
                node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + node.children.flatMap(::texts)
            val shown = scene.semanticsOwners.flatMap { texts(it.unmergedRootSemanticsNode) }
            // Only the titles are checked, not the page's order, so the list is filtered and
            // sorted.
            assertEquals(listOf("Tears of Steel S01E01", "Tears of Steel S01E02", "Tears of Steel S01E03"), shown.filter { it.startsWith("Tears") }.sorted())
        } finally {
            scene.close()
        }
    }
}
