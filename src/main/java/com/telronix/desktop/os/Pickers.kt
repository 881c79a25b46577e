package com.telronix.desktop.os

import java.awt.FileDialog
import java.awt.Frame
import java.awt.KeyboardFocusManager
import java.io.File
import javax.swing.JFileChooser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext

/**
 * The system's open and save dialogs ([FileDialog]: GTK's on Linux, the native ones elsewhere),
 * shown over the app's window. Null means the viewer cancelled.
 */
object FilePicker {

    /** A file to read, of one of [extensions] (without dots; none means any). */
    suspend fun open(title: String, vararg extensions: String): File? = withContext(Dispatchers.Swing) {
        val dialog = FileDialog(owner(), title, FileDialog.LOAD)
        if (extensions.isNotEmpty()) {
            dialog.setFilenameFilter { _, name -> extensions.any { name.endsWith(".$it", ignoreCase = true) } }
            // Windows ignores the filter but takes a pattern in the name field.
            if (OsInfo.isWindows()) dialog.file = extensions.joinToString(";") { "*.$it" }
        }
        dialog.isVisible = true
        dialog.files.firstOrNull()
    }

    /** Where to write a new file, proposed as [name]; the [extension] is added when left off. */
    suspend fun save(title: String, name: String, extension: String): File? = withContext(Dispatchers.Swing) {
        val dialog = FileDialog(owner(), title, FileDialog.SAVE)
        dialog.file = name
        dialog.isVisible = true
        val picked = dialog.file ?: return@withContext null
        val named = if (picked.endsWith(".$extension", ignoreCase = true)) picked else "$picked.$extension"
        File(dialog.directory, named)
    }
}

/** The folder chooser: AWT's dialog can't pick folders outside macOS, so Swing's is used. */
object FolderPicker {

    /** A folder, starting the dialog at [start] (the home folder when null). */
    suspend fun pick(title: String, start: File?): File? = withContext(Dispatchers.Swing) {
        val chooser = JFileChooser(start).apply {
            dialogTitle = title
            fileSelectionMode = JFileChooser.DIRECTORIES_ONLY
            isAcceptAllFileFilterUsed = false
        }
        if (chooser.showOpenDialog(owner()) == JFileChooser.APPROVE_OPTION) chooser.selectedFile else null
    }
}

/** The app's window the dialog belongs to, so it opens over it and stays on top of it. */
private fun owner(): Frame? =
    KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow as? Frame
        ?: Frame.getFrames().firstOrNull { it.isShowing }
