/*
 * Runs detail pane actions through runDetailPane against a real ShellState over a temporary
 * folder, with a download runner that does nothing. For each effect it waits on the stores' flows:
 * marking watched, adding to Watch later with its toast, and removing from history and undoing it.
 */
package com.telronix.desktop.ui

import androidx.compose.runtime.mutableStateOf
import com.telronix.data.DetailAction
import com.telronix.data.DownloadRequest
import com.telronix.data.MediaItem
import com.telronix.data.OfflineDownloads
import com.telronix.data.SettingsStore
import com.telronix.data.WatchedStore
import com.telronix.i18n.L
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The detail pane's actions as its rows run them: watched, Watch later, history with undo. */
class DetailPaneActionsTest {
    private val dir = Files.createTempDirectory("detail").toFile()
    private val noDownloads = object : OfflineDownloads.Runner {
        override fun enqueue(request: DownloadRequest) = Unit
        override fun cancel(fileId: Int) = Unit
    }
    private val state = ShellState(SettingsStore(dir), WatchedStore(dir), noDownloads)
    private val item = MediaItem(5L, 7L, 9, "Heat")
    private val key = SettingsStore.progressKey(5L, 7L)
    private val confirming = mutableStateOf(false)
    private val toasts = mutableListOf<String>()
    private var undo: (() -> Unit)? = null
    /**
     * Actions launch their follow-up work in this scope, so the test can join its children before
     * the next step.
     */
    private val outlives = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Every call shares the same item, chat title and state; only the action changes. The undo
     * callback is kept so the test can call it later, and toasts are added under a lock because
     * they may arrive from another thread.
     */
    private fun run(action: DetailAction) = runDetailPane(
        null, state, item, "Films", null, outlives, DetailRequest(item, "Films"),
        null, confirming, mutableStateOf(false), mutableStateOf(false), mutableStateOf(false),
        { _, _, onUndo -> undo = onUndo }, L, { synchronized(toasts) { toasts += it } }, action,
    )

    @Test
    fun watchedWatchLaterAndHistoryWithUndo() = runBlocking {
        withTimeout(10_000) {
            run(DetailAction.MarkWatched)
            // Marking takes the video off Watch later too: that ends before Watch later is asked for.
            outlives.coroutineContext.job.children.forEach { it.join() }
            state.watched.watched.first { key in it }
            run(DetailAction.AddWatchLater)
            state.watched.watchLater.items.first { list -> list.any { it.key == key } }
            // The toast is not sure to be there when the list changes, so it is polled for.
            while (synchronized(toasts) { toasts.isEmpty() }) kotlinx.coroutines.delay(10)
            assertEquals(listOf(L.detailWatchLaterAdded("Heat")), synchronized(toasts) { toasts.toList() })

            run(DetailAction.RemoveFromHistory)
            state.watched.watched.first { key !in it }
            // The undo callback is handed over asynchronously, so the loop waits for it before
            // calling it.
            while (undo == null) kotlinx.coroutines.delay(10)
            undo!!()
            state.watched.watched.first { key in it }
        }
        // Removing a download asks first, and only when there is one.
        run(DetailAction.RemoveDownload)
        // This item has no download, so no confirmation opens and no detail pane is set.
        assertFalse(confirming.value)
        assertTrue(state.detail == null)
    }
}
