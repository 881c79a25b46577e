package com.telronix.desktop.os

import com.telronix.platform.Logger

/** The app's recent log, for "send logs" and the log export. */
object DesktopLog {

    /** Up to the last [max] lines, oldest first. */
    fun recentLines(max: Int): List<String> = Logger.recent().takeLast(max)
}
