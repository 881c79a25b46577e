package com.telronix.desktop.ui

import com.telronix.data.Failures
import com.telronix.desktop.DesktopExport
import com.telronix.i18n.Messages

import java.io.File
import java.nio.file.Files

/**
 * Copy [file] into [folder] under a free name, reporting the folder back as the status
 * line — or the failure.
 */
fun exportWithReport(folder: File, file: File, s: Messages): String = try {
    // A free name matters because Files.copy without REPLACE_EXISTING throws if the target already
    // exists.
    val target = DesktopExport.freeName(folder, file.name)
    Files.copy(file.toPath(), target.toPath())
    s.keepExportedFolder(folder.path)
} catch (t: Throwable) {
    s.keepExportFailed(Failures.humanise(t))
}
