package com.telronix.desktop.ui

import com.telronix.desktop.os.DesktopLog

/** The most recent log lines, at most 2000. */
internal fun recentLogLines(): List<String> = DesktopLog.recentLines(2_000)
