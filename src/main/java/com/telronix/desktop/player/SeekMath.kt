package com.telronix.desktop.player

import java.io.File

/** Times as the player writes them. */
object SeekMath {
    /** 65_000 gives "1:05", 3_723_000 gives "1:02:03"; negatives count as 0. */
    fun clock(ms: Long): String {
        val total = ms.coerceAtLeast(0) / 1000
        val h = total / 3600
        val m = total / 60 % 60
        val s = total % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
    }
}

/** Names screenshot files. */
object ScreenshotFiles {
    /** Characters Windows and macOS refuse in a file name. */
    private val UNSAFE = Regex("""[\\/:*?"<>|\u0000-\u001f]+""")
    private val VIDEO_EXTENSION = Regex("""\.(mp4|mkv|avi|mov|webm|m4v|ts)$""", RegexOption.IGNORE_CASE)

    /**
     * `<name> 1-02-03.png` in [dir], with the video's name made safe and the time at [at]; a second
     * shot at the same time gets " (2)" and so on rather than replacing the first.
     */
    fun fileFor(dir: File, name: String, at: Long): File {
        val base = name.replace(VIDEO_EXTENSION, "").replace(UNSAFE, " ").trim().take(80).ifBlank { "screenshot" }
        val stem = "$base ${SeekMath.clock(at).replace(':', '-')}"
        return generateSequence(1) { it + 1 }
            .map { File(dir, if (it == 1) "$stem.png" else "$stem ($it).png") }
            .first { !it.exists() }
    }
}
