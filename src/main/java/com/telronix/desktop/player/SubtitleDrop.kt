package com.telronix.desktop.player

import java.io.File
import java.net.URI

/**
 * Picks which of the files dropped on a running player to load as a subtitle.
 * Picking is by exact extension; nothing is matched loosely.
 */
internal object SubtitleDrop {

    /** File extensions accepted as subtitles. */
    val EXTENSIONS = setOf("srt", "ass", "ssa", "vtt", "sub")

    /**
     * The first of [uris] that is a subtitle file, as an absolute path,
     * or null when none of the drop is one. The drop is not all-or-nothing: one `.srt`
     * among videos is still picked.
     */
    fun pick(uris: List<String>): String? =
        uris.firstNotNullOfOrNull { uri ->
            val file = uri.toFile() ?: return@firstNotNullOfOrNull null
            // Case is folded, so "Movie.SRT" matches; only the text after the last dot counts, so
            // "a.srt.bak" is skipped.
            if (file.extension.lowercase() in EXTENSIONS) file.absolutePath else null
        }

    /** The file a drop URI or path names, or null when it cannot be parsed as one. */
    private fun String.toFile(): File? = runCatching {
        // A file: URI is percent-decoded, so %20 becomes a space; a malformed entry throws and
        // runCatching turns it into null so it is skipped.
        if (startsWith("file:", ignoreCase = true)) File(URI(this)) else File(this)
    }.getOrNull()
}
