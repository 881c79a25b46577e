package com.telronix.desktop.cast

import androidx.compose.ui.graphics.ImageBitmap
import com.telronix.desktop.player.MediaTrack
import com.telronix.desktop.player.OpenPrefs
import com.telronix.desktop.player.PlaybackEngine
import com.telronix.desktop.player.PlaybackStatus
import com.telronix.desktop.player.TrackType
import com.telronix.player.AbLoop
import com.telronix.player.Stereo3d
import com.telronix.player.SubtitleStyle
import com.telronix.player.VideoScale
import java.io.File
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.transformLatest
import org.openani.mediamp.source.MediaData

/**
 * A [PlaybackEngine] that forwards to whichever backend is currently active.
 *
 * Callers keep talking to this one wrapper; switching backends is a matter of
 * changing [activeFlow]'s value. [cast] exposes the active engine when it is a
 * [CastPlaybackEngine], and [updates] re-subscribes to the active engine's state
 * whenever it changes.
 */
class SwitchingEngine(val local: PlaybackEngine) : PlaybackEngine {

    private val _active = MutableStateFlow<PlaybackEngine>(local)
    val activeFlow: StateFlow<PlaybackEngine> = _active.asStateFlow()

    /** The cast backend, only while it's the active one; null the rest of the time. */
    val cast: CastPlaybackEngine? get() = _active.value as? CastPlaybackEngine
    val active: PlaybackEngine get() = _active.value

    /**
     * Read anew on each access: a caller that keeps the returned flow stays on the engine active
     * at that moment, unlike updates, which follows switches.
     */
    override val state: StateFlow<PlaybackStatus>
        get() = active.state

    override val tracks: StateFlow<List<MediaTrack>>
        get() = active.tracks

    /**
     * Switches which engine currently drives every [PlaybackEngine] call from here on.
     * [tellReceiver] decides what happens to a cast engine being switched AWAY from:
     * - `true`: its receiver session is closed via [CastPlaybackEngine.close].
     * - `false`: only this process's side of the session is dropped, via
     *   [CastPlaybackEngine.abandon].
     * When switching away from the local engine, it is stopped.
     */
    fun switchTo(engine: PlaybackEngine, tellReceiver: Boolean = true) {
        val previous = _active.value
        // Re-selecting the active engine is a no-op, so it is not stopped or closed under itself.
        if (previous === engine) return
        if (previous === local) {
            // A failing stop or close is swallowed so the switch still completes; the new engine
            // is set either way.
            runCatching { local.stop() }
        } else if (previous is CastPlaybackEngine) {
            runCatching { if (tellReceiver) previous.close() else previous.abandon() }
        }
        // Set only after the previous engine's stop, close or abandon call has returned, so
        // observers of activeFlow and updates see the new engine only once the old one has been
        // torn down.
        _active.value = engine
    }

    /** Re-subscribes to whichever engine is active right now; a switch re-binds the UI. */
    val updates: Flow<PlaybackStatus> =
        _active.transformLatest { emitAll(it.state) }

    /**
     * Each call resolves active when invoked; a suspended open or screenshot keeps running on the
     * engine it started on if a switch happens meanwhile.
     */
    override suspend fun open(data: MediaData, startAtMs: Long, prefs: OpenPrefs) =
        active.open(data, startAtMs, prefs)
    override fun play() = active.play()
    override suspend fun previewFrame(positionMs: Long, width: Int, height: Int): ImageBitmap? =
        active.previewFrame(positionMs, width, height)
    override fun pause() = active.pause()
    override fun stop() = active.stop()
    override fun togglePlay() = active.togglePlay()
    override fun seekTo(positionMs: Long) = active.seekTo(positionMs)
    override fun seekBy(deltaMs: Long) = active.seekBy(deltaMs)
    override fun seekToExact(positionMs: Long) = active.seekToExact(positionMs)
    override fun frameStep(forward: Boolean) = active.frameStep(forward)
    override fun setSpeed(speed: Float) = active.setSpeed(speed)
    override fun setVolume(percent: Int) = active.setVolume(percent)
    override fun setMuted(muted: Boolean) = active.setMuted(muted)
    override fun selectTrack(type: TrackType, id: Int?) = active.selectTrack(type, id)
    override fun setScale(scale: VideoScale) = active.setScale(scale)
    override fun setZoom(zoom: Double, panX: Double, panY: Double) =
        active.setZoom(zoom, panX, panY)
    override fun setDownmix(stereo: Boolean) = active.setDownmix(stereo)
    override fun setVolumeBoost(on: Boolean) = active.setVolumeBoost(on)
    override fun setNightMode(on: Boolean) = active.setNightMode(on)
    override fun setStereo3d(stereo: Stereo3d) = active.setStereo3d(stereo)
    override fun setSubtitleStyle(style: SubtitleStyle) = active.setSubtitleStyle(style)
    override fun setSubtitleDelay(ms: Long) = active.setSubtitleDelay(ms)
    override fun setAudioDelay(ms: Long) = active.setAudioDelay(ms)
    override fun addSubtitle(path: String): Boolean = active.addSubtitle(path)
    override suspend fun screenshot(file: File, withSubtitles: Boolean): Boolean =
        active.screenshot(file, withSubtitles)
    override fun setAbLoop(loop: AbLoop?) = active.setAbLoop(loop)
    override fun details(): List<Pair<String, String>> = active.details()

    /**
     * Only a cast engine that is still active is closed here; one switched away from was already
     * closed or abandoned in switchTo.
     */
    override fun close() {
        (active as? CastPlaybackEngine)?.close()
        local.close()
    }
}
