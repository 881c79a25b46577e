package com.telronix.desktop.player

import com.telronix.desktop.cast.SwitchingEngine
import java.io.File

/**
 * Captures the current frame into a file under [screenshotDir]. Returns the file when the engine
 * reports success, or null when it does not or when anything throws.
 */
@Suppress(
    "TooGenericExceptionCaught",
    "SwallowedException",
)
internal suspend fun captureScreenshotFile(
    screenshotDir: () -> File,
    name: String,
    at: Long,
    engine: SwitchingEngine,
    withSubtitles: Boolean,
) = try {
    val dir = screenshotDir()
    // The directory is created on every capture. mkdirs returns false when it already exists,
    // which is harmless, so its result is not checked.
    dir.mkdirs()
    val file = ScreenshotFiles.fileFor(dir, name, at)
    if (engine.screenshot(file, withSubtitles)) file else null
} catch (e: Throwable) {
    // Any failure simply yields no file.
    null
}
