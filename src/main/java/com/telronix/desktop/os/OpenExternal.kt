package com.telronix.desktop.os

import com.telronix.platform.Logger
import java.awt.Desktop
import java.io.File
import java.net.URI

/**
 * Hands links, files and folders to the system: the browser, the file's own app, the file
 * manager. Java's [Desktop] is asked first; where it can't (most Linux desktops without GNOME's
 * libraries), the system's opener command is run. Each call returns at once: opening may block.
 */
object OpenExternal {

    private const val TAG = "OpenExternal"

    fun browse(url: String) = later {
        if (supports(Desktop.Action.BROWSE)) Desktop.getDesktop().browse(URI(url)) else run(opener(url))
    }

    /** Opens [file] with the app the system has for it. */
    fun open(file: File) = later {
        // GTK may claim OPEN and still fail ("Failed to show URI") with no GNOME handler set up.
        if (!supports(Desktop.Action.OPEN) || runCatching { Desktop.getDesktop().open(file) }.isFailure) run(opener(file.path))
    }

    /** Shows [file] in the file manager, selected where the system can. */
    fun reveal(file: File) = later {
        when {
            OsInfo.isWindows() -> run(listOf("explorer", "/select,${file.absolutePath}"))
            OsInfo.isMac() -> run(listOf("open", "-R", file.absolutePath))
            supports(Desktop.Action.BROWSE_FILE_DIR) -> Desktop.getDesktop().browseFileDirectory(file)
            // xdg-open shows a folder, not a file in it.
            else -> run(opener((if (file.isDirectory) file else file.absoluteFile.parentFile).path))
        }
    }

    private fun opener(target: String): List<String> = when {
        OsInfo.isWindows() -> listOf("rundll32", "url.dll,FileProtocolHandler", target)
        OsInfo.isMac() -> listOf("open", target)
        else -> listOf("xdg-open", target)
    }

    private fun supports(action: Desktop.Action) =
        Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(action)

    private fun run(command: List<String>) {
        ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
    }

    private fun later(work: () -> Unit) {
        Thread({
            runCatching(work).onFailure { Logger.w(TAG, "could not open: ${it.message}") }
        }, "open-external").apply { isDaemon = true }.start()
    }
}

/** The user's own folders. */
object UserDirs {

    /**
     * The Downloads folder: on Linux the one named in `user-dirs.dirs` (it may be translated or
     * moved), else `~/Downloads`.
     */
    fun downloads(): File {
        val home = File(System.getProperty("user.home"))
        if (OsInfo.isLinux()) xdg(home, "XDG_DOWNLOAD_DIR")?.let { return it }
        return File(home, "Downloads")
    }

    private fun xdg(home: File, key: String): File? {
        val config = System.getenv("XDG_CONFIG_HOME")?.takeIf { it.isNotBlank() }?.let(::File) ?: File(home, ".config")
        val line = runCatching { File(config, "user-dirs.dirs").readLines() }.getOrNull()
            ?.firstOrNull { it.trim().startsWith("$key=") } ?: return null
        // XDG_DOWNLOAD_DIR="$HOME/Downloads"
        val value = line.substringAfter('=').trim().trim('"').replace("\$HOME", home.path)
        // A value of just $HOME means the folder is turned off.
        return File(value).takeIf { value.isNotBlank() && it.absoluteFile != home.absoluteFile }
    }
}
