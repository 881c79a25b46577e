/*
 * Points telronix.home at a temporary folder and resets DesktopPaths before DesktopServices
 * starts, so the settings, prefs and relocation all work inside it. It then moves the storage root
 * to a usb folder under that home. The download index, the cache and the saved storage root are
 * each compared with the layout DesktopPaths gives for the new root.
 */
package com.telronix.desktop

import com.telronix.data.ResumeRecord
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.coroutines.runBlocking

/** Moving the storage: the downloads move at once and stay listed; the cache follows at the next start. */
class StorageMoveTest {
    @Test
    fun downloadsMoveNowAndTheCacheAtTheNextStart() = runBlocking {
        val home = createTempDirectory("storage-move").toFile()
        System.setProperty("telronix.home", home.path)
        DesktopPaths.use(null)
        DesktopServices.start(File(home, "data"), File(home, "updates"))
        val settings = DesktopServices.settings
        val film = File(DesktopPaths.downloadsDir.apply { mkdirs() }, "Heat.mkv").apply { writeText("film") }
        DownloadIndex.add(settings, ResumeRecord(1, 2, 3, "Heat", localPath = film.path))
        File(DesktopPaths.cacheDir, "videos/1.mp4").apply { parentFile.mkdirs(); writeText("cached") }
        val root = File(home, "usb")
        val target = DesktopPaths.layout(root)

        // move reports one moved file for the one indexed download, and the original copy is gone
        // afterwards.
        assertEquals(1, DesktopStorage.relocation.move(root).moved)
        assertFalse(film.exists())
        assertEquals(File(target.downloadsDir, "Heat.mkv"), DownloadIndex.fileFor(settings, 1, 2))
        assertEquals(root, DesktopStorage.relocation.currentRoot())

        // The cache is checked only after applyPending, which returns the new root and leaves
        // storageRoot set in the prefs.
        assertEquals(root, DesktopStorage.relocation.applyPending(DesktopServices.prefs))
        assertEquals("cached", File(target.cacheDir, "videos/1.mp4").readText())
        assertEquals(root.path, DesktopServices.prefs.now.storageRoot)
    }
}
