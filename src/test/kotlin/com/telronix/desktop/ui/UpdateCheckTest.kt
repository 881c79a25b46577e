/*
 * Runs the check for updates twice against a feed directory served by UpdateFeedStandIn: first
 * after that server is closed, expecting one failure toast and no offer, then while it runs,
 * expecting 1.29.0 to be offered over the running 1.28.4. Turning test versions on must switch
 * Updates.state to the beta, and turning them off must restore the same offer. A SelfUpdate built
 * with dryRun then downloads the offered .deb into its cache. DesktopServices.start and
 * DesktopUpdates.configure run before the settings and the check are used.
 */
package com.telronix.desktop.ui

import androidx.compose.runtime.mutableStateOf
import com.telronix.data.DownloadRequest
import com.telronix.data.OfflineDownloads
import com.telronix.data.UpdateScheduler
import com.telronix.data.UpdateState
import com.telronix.data.Updates
import com.telronix.data.WatchedStore
import com.telronix.desktop.DesktopServices
import com.telronix.desktop.DesktopUpdates
import com.telronix.desktop.InstallKind
import com.telronix.desktop.SelfUpdate
import com.telronix.desktop.UpdateProgress
import com.telronix.i18n.L
import com.telronix.stubs.updates.UpdateFeedStandIn
import java.io.File
import java.nio.file.Files
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test

/**
 * "Check for updates" against the feed stand-in: with the feed down the check says it failed; then a newer
 * release is offered, test versions change the offer at once, and the release is downloaded and verified.
 */
class UpdateCheckTest {
    @Test
    fun aNewerReleaseIsOfferedAndDownloaded() = runBlocking {
        val root = Files.createTempDirectory("updates").toFile()
        val feedDir = File(root, "feed")
        File(feedDir, "1.28.0").mkdirs()
        // 1.28.0 is older than the 1.28.4 passed to the check, so it must not be offered.
        File(feedDir, "1.28.0/telronix_1.28.0_amd64.deb").writeBytes(ByteArray(10))
        File(feedDir, "1.29.0").mkdirs()
        // 200,000 bytes counting 0 to 255 over and over, so the cached copy compared at the end
        // differs if any part goes missing or moves.
        val deb = File(feedDir, "1.29.0/telronix_1.29.0_amd64.deb").apply { writeBytes(ByteArray(200_000) { it.toByte() }) }
        File(feedDir, "1.29.0/notes.md").writeText("- Faster start\n- Fixes")
        // A test version is newer, but not asked for.
        File(feedDir, "1.30.0-beta.1").mkdirs()
        File(feedDir, "1.30.0-beta.1/telronix_1.30.0_amd64.deb").writeBytes(ByteArray(10))
        File(feedDir, "1.30.0-beta.1/test").createNewFile()

        DesktopServices.start(File(root, "data"), File(root, "updates"))
        DesktopUpdates.configure(os = "linux")
        val settings = DesktopServices.settings
        val noDownloads = object : OfflineDownloads.Runner {
            override fun enqueue(request: DownloadRequest) = Unit
            override fun cancel(fileId: Int) = Unit
        }
        val state = ShellState(settings, WatchedStore(File(root, "data")), noDownloads)
        val toasts = mutableListOf<String>()
        // Starts true, and the check is expected to clear it when done.
        val checking = mutableStateOf(true)
        suspend fun check() = withTimeout(20_000) { checkForUpdates(UpdateScheduler(settings), state, { toasts += it }, L, "1.28.4", checking) }

        // The feed is down: the check says so, not "up to date".
        UpdateFeedStandIn(feedDir).use { System.setProperty("telronix.updateFeed", it.feedUrl) }
        check()
        // Exactly one toast, matched by its prefix only.
        assertTrue(toasts.removeAt(0).startsWith(L.updateCheckFailed(null)) && toasts.isEmpty())
        assertEquals(UpdateState.None, Updates.state.value)

        UpdateFeedStandIn(feedDir).use { feed ->
            System.setProperty("telronix.updateFeed", feed.feedUrl)
            check()
            val offer = assertIs<UpdateState.Available>(Updates.state.value)
            assertEquals("1.29.0", offer.release.version)
            // An offer found by this check opens the popup.
            assertTrue(state.updatePopup)
            assertTrue(toasts.isEmpty() && !checking.value)
            // The request names the product and the version given to the check.
            assertEquals("TelroNix-desktop/1.28.4", feed.agents.last())
            // Test versions re-decide the offer at once, from the last feed read.
            enableTestVersions(settings)
            assertEquals("1.30.0-beta.1", assertIs<UpdateState.Available>(Updates.state.value).release.version)
            resetTestVersions(settings)
            assertEquals(offer, Updates.state.value)

            // dryRun = true is passed here, and the test checks only the progress and the cached
            // file.
            val update = SelfUpdate(File(root, "cache"), InstallKind.Deb, dryRun = true)
            assertTrue(update.canUpdateTo(offer.release))
            withTimeout(20_000) { update.update(offer.release) }
            assertEquals(UpdateProgress.Ready("1.29.0"), update.progress.value)
            assertTrue(File(root, "cache/telronix-1.29.0.deb").readBytes().contentEquals(deb.readBytes()))
        }
    }
}
