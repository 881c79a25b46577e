package com.telronix.desktop.ui

import com.telronix.desktop.DesktopCrashReports
import kotlinx.coroutines.CoroutineScope

/** Starts or stops [DesktopCrashReports] to follow the crash-reporting setting. */
@Suppress("ConvertObjectToDataObject")
internal class ShellCrashReportingToggle(private val on: Boolean) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Only the value fixed at construction decides, so a changed setting needs a new instance.
        if (on) DesktopCrashReports.start(true) else DesktopCrashReports.stop()
    }
}
