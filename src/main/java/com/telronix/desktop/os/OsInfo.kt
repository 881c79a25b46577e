package com.telronix.desktop.os

import java.util.Locale

/**
 * Which desktop system the app runs on, read once from `os.name`. Callers use both the property
 * and the call form of each check, so both are kept.
 */
object OsInfo {

    private val name = System.getProperty("os.name").orEmpty().lowercase(Locale.ROOT)

    // The JVM names differ from the functions' below, whose getter names would clash with them.
    @get:JvmName("linuxFlag")
    val isLinux: Boolean = name.startsWith("linux")

    @get:JvmName("macFlag")
    val isMac: Boolean = name.startsWith("mac") || name.startsWith("darwin")

    private val windows: Boolean = name.startsWith("windows")

    fun isLinux(): Boolean = isLinux

    fun isMac(): Boolean = isMac

    fun isWindows(): Boolean = windows

    /** The package tag of this system in the update feed: the build is offered only its own packages. */
    val osTag: String = when {
        windows -> "windows"
        isMac -> "macos"
        else -> "linux"
    }
}
