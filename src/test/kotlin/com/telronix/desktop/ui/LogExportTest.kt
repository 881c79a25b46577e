/*
 * Starts the desktop services in a temporary folder and logs a line holding a watched chat's title
 * and the home folder. It then saves the logs and checks the report's header, and that the title
 * became a placeholder and the home path a tilde.
 */
package com.telronix.desktop.ui

import com.telronix.data.WatchedRecord
import com.telronix.desktop.DesktopServices
import com.telronix.platform.Logger
import java.io.File
import java.nio.file.Files
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test

/** "Save logs": the recent log goes to a report file, with the viewer's own names and paths taken out. */
class LogExportTest {
    @Test
    fun savedLogsAreAnonymised() = runBlocking {
        val root = Files.createTempDirectory("logs").toFile()
        DesktopServices.start(File(root, "data"), File(root, "updates"))
        DesktopServices.watched.mark(WatchedRecord(5, 10, 1, "Heat", "Secret Film Club"))
        Logger.i("Test", "opened chat Secret Film Club from ${System.getProperty("user.home")}/Videos")

        // assertNotNull fails the test if save returns no file.
        val file = assertNotNull(SendLogs.save(File(root, "out")))
        val text = file.readText()
        assertTrue(text.startsWith("App: TelroNix 1.28.4"))
        assertTrue("opened chat <name1> from ~/Videos" in text, text)
        assertFalse("Secret Film Club" in text)
    }
}
