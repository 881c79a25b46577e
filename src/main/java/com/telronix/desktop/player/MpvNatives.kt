package com.telronix.desktop.player

import com.telronix.desktop.DesktopPaths
import com.telronix.platform.Logger
import java.util.concurrent.atomic.AtomicBoolean
import org.openani.mediamp.mpv.MpvMediampPlayer

/**
 * Points the engine at its bundled libmpv and creates playback engines on it.
 */
object MpvNatives {
    private val prepared = AtomicBoolean(false)

    /**
     * Volatile, so a failure recorded on one thread is seen by later create calls on others.
     */
    @Volatile
    private var unavailable: VideoEngineUnavailable? = null

    /**
     * Unpacks libmpv into the app's native folder, once.
     */
    fun prepare() {
        // Only the first caller unpacks, even when threads race; prepared stays true after a
        // failure, so unpacking is never retried.
        if (!prepared.compareAndSet(false, true)) return
        SubtitleFonts.prepare()
        try {
            MpvMediampPlayer.prepareLibraries(DesktopPaths.nativeDir.absolutePath)
        } catch (t: Throwable) {
            Logger.w("MpvNatives", "Falling back to mediamp's temp folder", t)
        }
    }

    /**
     * Throws if libmpv does not load. A failure is remembered, so every later call throws the same
     * error at once.
     */
    fun create(hwdec: String): PlaybackEngine {
        unavailable?.let { throw it }
        return try {
            MpvPlaybackEngine(hwdec)
        } catch (e: LinkageError) {
            Logger.w("MpvNatives", "libmpv could not be loaded", e)
            VideoEngineUnavailable(VideoEngineFailure.describe(e), e)
                .also { unavailable = it }
                .let { throw it }
        }
    }
}
