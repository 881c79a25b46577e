package com.telronix.desktop

import com.telronix.data.DownloadFiles
import java.io.File

/** The single "export copy" of a download into a folder the user picks. */
object DesktopExport {
    /** Where a copy of [name] goes in [folder] without replacing anything there. */
    fun freeName(folder: File, name: String): File = DownloadFiles.freeName(folder, name)
}
