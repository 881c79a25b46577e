@file:JvmName("NameCheckKt")

package com.telronix.desktop.ui

import com.telronix.data.NameReport
import com.telronix.desktop.DesktopPaths
import java.io.File

/**
 * Writes the last name listing to the "name-check" folder in the data
 * directory. Returns null, writing nothing, when there is no listing.
 */
fun saveNameCheck(now: Long = System.currentTimeMillis()): File? {
    // Read once, so the emptiness check and the written text use the same listing.
    val titles = NameReport.lastListing
    if (titles.isEmpty()) return null
    val dir = File(DesktopPaths.dataDir, "name-check").apply { mkdirs() }
    val file = File(dir, NameReport.fileName(now))
    file.writeText(NameReport.text(titles))
    return file
}
