package com.telronix.desktop

import com.telronix.data.DiskInfo
import java.io.File

/** The two layouts of the app: the desktop one, and the big-screen one for a TV. */
enum class DesktopLayout { Desktop, Tv }

/**
 * Where the app keeps its files. Everything lives under [home]: the `telronix.home` system
 * property when set (tests and portable installs), else `~/.telronix`. Downloads and the
 * engine's cache may move to a storage root the user picks ([use]); settings never move, since
 * they say where the root is.
 */
object DesktopPaths {
    /** The folder made inside a picked storage root. */
    const val APP_FOLDER = "TelroNix"

    /** The folders of one storage root. */
    data class Layout(val cacheDir: File, val downloadsDir: File)

    fun home(): File =
        System.getProperty("telronix.home")?.takeIf { it.isNotBlank() }?.let(::File)
            ?: File(System.getProperty("user.home"), ".telronix")

    private val relocated: Boolean get() = !System.getProperty("telronix.home").isNullOrBlank()

    /**
     * The folders for storage [root]; null gives the default ones: the cache under [home] and
     * downloads in the user's Downloads folder (under [home] too while `telronix.home` is set).
     */
    fun layout(root: File? = null): Layout = when {
        root != null -> File(root, APP_FOLDER).let { Layout(File(it, "cache"), File(it, "downloads")) }
        relocated -> Layout(File(home(), "cache"), File(home(), "downloads"))
        else -> Layout(File(home(), "cache"), File(File(System.getProperty("user.home"), "Downloads"), APP_FOLDER))
    }

    @Volatile private var current: Layout? = null

    /** Settles the storage root for this run (null: the default folders). Main calls it first. */
    fun use(root: File?) {
        current = layout(root)
    }

    private val now: Layout get() = current ?: layout(null).also { current = it }

    /** Settings and the app's own stores. */
    val dataDir: File get() = File(home(), "data")
    val cacheDir: File get() = now.cacheDir
    val downloadsDir: File get() = now.downloadsDir
    val screenshotsDir: File get() = File(home(), "screenshots")
    /** The unpacked native libraries (libmpv). */
    val nativeDir: File get() = File(home(), "native")

    /** Free and total space where downloads go. */
    fun disk(): DiskInfo = DiskInfo.of(downloadsDir)
}
