package com.telronix.desktop

import androidx.compose.runtime.withFrameNanos
import com.telronix.desktop.os.SingleInstance
import com.telronix.desktop.os.StartupFailure

internal suspend fun StartupTask() {
    // Wait for the first frame so these run only once the window has been drawn.
    withFrameNanos {}
    // These three calls run in this order, once, after the first frame.
    SingleInstance.markReady()
    StartupFailure.started()
    DesktopCrashReports.crashAfterWindowIfAsked()
}
