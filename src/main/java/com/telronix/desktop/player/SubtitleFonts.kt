package com.telronix.desktop.player

import com.sun.jna.Library
import com.sun.jna.Native
import com.telronix.desktop.DesktopPaths
import com.telronix.desktop.os.OsInfo
import com.telronix.platform.Logger
import java.io.File

/**
 * Bundled Noto fonts for subtitles on Linux, exposed to fontconfig through
 * a generated config that also includes the system's own config.
 */
object SubtitleFonts {

    /** Fonts bundled only for subtitles. */
    private val SUBTITLE_ONLY = listOf(
        "Tamil", "Telugu", "Kannada", "Sinhala", "Gujarati", "Gurmukhi",
        "Oriya", "Thai", "Lao", "Myanmar", "Khmer", "Ethiopic", "Georgian",
        "Armenian", "Hebrew",
    ).map { "/subfonts/NotoSans$it-Regular.ttf" }

    /** Fonts shared with the UI. */
    private val FROM_UI = listOf(
        "Malayalam", "Devanagari", "Bengali", "ArabicUI", "SC", "TC", "JP", "KR",
    ).map { "/fonts/NotoSans$it-Subset.ttf" }

    /** Where the bundled fonts and the generated fonts.conf are written. */
    private val dir: File
        get() = File(DesktopPaths.dataDir, "subfonts")

    /**
     * Unpacks the fonts, writes the config, and points FONTCONFIG_FILE at it.
     *
     * Never throws: on failure the subtitles use the system's fonts.
     */
    fun prepare() {
        // Other systems keep their own fontconfig setup untouched.
        if (!OsInfo.isLinux) return

        runCatching {
            dir.mkdirs()
            (SUBTITLE_ONLY + FROM_UI).forEach(::unpack)

            val config = File(dir, "fonts.conf")
            // System.getenv holds the JVM's start-up environment, which the setenv call below does
            // not change. So the include never points back at this generated file, even on a
            // second call.
            val text = config(systemConfig(), dir, File(DesktopPaths.cacheDir, "fontconfig"))
            // Leave it alone when it hasn't changed.
            if (!config.isFile || config.readText() != text) config.writeText(text)

            // Overwrite any value already in the environment.
            val lib = Native.load("c", CLib::class.java)
            // The native setenv is used because Java cannot change its own environment. It only
            // helps fontconfig code that starts reading the variable after this point.
            lib.setenv("FONTCONFIG_FILE", config.absolutePath, 1)
        }.onFailure { Logger.w("SubtitleFonts", "Subtitles keep the system's fonts", it) }
    }

    /**
     * Copies one bundled font into [dir]. No-op when a file of the same
     * size is already there; written to a .part file first, then renamed.
     */
    private fun unpack(resource: String) {
        val source = SubtitleFonts::class.java.getResource(resource)
            ?: return // not in this build
        val target = File(dir, resource.substringAfterLast('/'))
        // -1 when the length can't be determined.
        val length = source.runCatching { openConnection().contentLengthLong }.getOrDefault(-1L)
        // An unknown length (-1) never equals a file's length, so the font is then copied again on
        // every start.
        if (target.isFile && target.length() == length) return

        // The copy goes to a .part name so a half-written file never sits under the font's own
        // name.
        val partial = File(dir, "${target.name}.part")
        source.openStream().use { input -> partial.outputStream().use { input.copyTo(it) } }
        // If the rename fails, the existing target is removed and the rename tried once more. A
        // second failure is not checked.
        if (!partial.renameTo(target)) {
            target.delete()
            partial.renameTo(target)
        }
    }

    /**
     * The system config to include: FONTCONFIG_FILE if set, otherwise
     * fonts.conf in the first FONTCONFIG_PATH directory, otherwise
     * /etc/fonts/fonts.conf.
     */
    internal fun systemConfig(
        file: String? = System.getenv("FONTCONFIG_FILE"),
        path: String? = System.getenv("FONTCONFIG_PATH"),
    ): String {
        if (!file.isNullOrBlank()) return file
        // Only the first colon-separated entry is used, e.g. "/opt/fc/:/etc/fonts" gives
        // "/opt/fc/fonts.conf".
        if (!path.isNullOrBlank()) return path.substringBefore(':').trimEnd('/') + "/fonts.conf"
        return "/etc/fonts/fonts.conf"
    }

    /**
     * A fontconfig file that includes [base], adds [fonts] as a font
     * directory and keeps its cache in [cache].
     */
    internal fun config(base: String, fonts: File, cache: File): String = """
        |<?xml version="1.0"?>
        |<!DOCTYPE fontconfig SYSTEM "urn:fontconfig:fonts.dtd">
        |<fontconfig>
        |  <include ignore_missing="yes">${base.xml()}</include>
        |  <dir>${fonts.absolutePath.xml()}</dir>
        |  <cachedir>${cache.absolutePath.xml()}</cachedir>
        |</fontconfig>
        |""".trimMargin()

    /**
     * "&" must be replaced first, or the "&" in the entities added after it would be escaped
     * again.
     */
    private fun String.xml() = replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")

    /** Binding to libc's setenv. */
    private interface CLib : Library {
        fun setenv(name: String, value: String, overwrite: Int): Int
    }
}
