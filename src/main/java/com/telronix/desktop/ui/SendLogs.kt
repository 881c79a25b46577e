package com.telronix.desktop.ui

import com.telronix.data.Feedback
import com.telronix.data.LogExport
import com.telronix.desktop.DesktopServices
import com.telronix.desktop.os.DesktopLog
import com.telronix.desktop.os.UserDirs
import com.telronix.platform.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

object SendLogs {
    private const val TAG = "SendLogs"

    /** Save the recent log lines to [folder] (Downloads by default) and return the file, or null. */
    suspend fun save(folder: File = UserDirs.downloads()): File? = withContext(Dispatchers.IO) {
        try {
            val merged = DesktopLog.recentLines(2000)
            // No log lines means null, and no folder or file is created.
            if (merged.isEmpty()) return@withContext null
            val known = LogExport.knownNames(DesktopServices.settings, DesktopServices.watched)
            // The result is ignored; a folder that can't be made makes writeText throw, which
            // returns null below.
            folder.mkdirs()
            val out = File(folder, LogExport.fileName())
            out.writeText(LogExport.report(desktopFeedbackFacts(), merged, known))
            out
        } catch (t: Throwable) {
            // Any Throwable, even an Error, becomes null after logging.
            Logger.w(TAG, "Logs not saved", t); null
        }
    }

    /** The issue URL from the shared [Feedback] builder, filled with the desktop facts. */
    fun issueUrl(): String = Feedback.issueUrl(desktopFeedbackFacts())
}
