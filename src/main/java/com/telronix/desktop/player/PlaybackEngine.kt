package com.telronix.desktop.player

import androidx.compose.ui.graphics.ImageBitmap
import com.telronix.player.AbLoop
import com.telronix.player.Chapter
import com.telronix.player.Stereo3d
import com.telronix.player.SubtitleMode
import com.telronix.player.SubtitleStyle
import com.telronix.player.VideoScale
import java.io.File
import kotlinx.coroutines.flow.StateFlow
import org.openani.mediamp.source.MediaData

/**
 * What the player screen drives: a local renderer ([MpvPlaybackEngine]) or a cast receiver. The
 * engine reports through [state] and [tracks]; every control returns at once and shows in [state]
 * once it has taken effect.
 */
interface PlaybackEngine {
    val state: StateFlow<PlaybackStatus>
    val tracks: StateFlow<List<MediaTrack>>

    /** Opens [data] at [startAtMs] and starts playing; a failure shows as [PlaybackStatus.error]. */
    suspend fun open(data: MediaData, startAtMs: Long, prefs: OpenPrefs)

    fun play()
    fun pause()
    fun stop()
    fun togglePlay()

    /** A still at [positionMs], no larger than [width] x [height]; null when there is none to be had. */
    suspend fun previewFrame(positionMs: Long, width: Int, height: Int): ImageBitmap? = null

    /** Seeks to a nearby keyframe: quick, for scrubbing and steps. */
    fun seekTo(positionMs: Long)
    fun seekBy(deltaMs: Long)

    /** Seeks to the exact frame, for bookmarks and typed times; as [seekTo] where that is all there is. */
    fun seekToExact(positionMs: Long) = seekTo(positionMs)
    fun frameStep(forward: Boolean)

    fun setSpeed(speed: Float)

    /** [percent] of full volume, 0 to 100 (to 200 with the boost on). */
    fun setVolume(percent: Int)
    fun setMuted(muted: Boolean)

    /** Picks track [id] of [type]; null turns that type off. */
    fun selectTrack(type: TrackType, id: Int?)
    fun setScale(scale: VideoScale)
    fun setZoom(zoom: Double, panX: Double, panY: Double) = Unit
    fun setDownmix(stereo: Boolean)
    fun setVolumeBoost(on: Boolean)
    fun setNightMode(on: Boolean) = Unit
    fun setStereo3d(stereo: Stereo3d) = Unit
    fun setSubtitleStyle(style: SubtitleStyle)
    fun setSubtitleDelay(ms: Long)
    fun setAudioDelay(ms: Long)

    /** Loads the subtitle file at [path] and shows it; false when it could not be loaded. */
    fun addSubtitle(path: String): Boolean

    /** Saves the current frame to [file]; false when nothing was saved. */
    suspend fun screenshot(file: File, withSubtitles: Boolean): Boolean
    fun setAbLoop(loop: AbLoop?)

    /** Name and value lines for the details sheet (codecs, sizes, decoder). */
    fun details(): List<Pair<String, String>>
    fun close()
}

/** Where playback stands. */
data class PlaybackStatus(
    /** Media is open: duration and tracks are known. */
    val loaded: Boolean = false,
    /** An open is under way. */
    val loading: Boolean = false,
    val playing: Boolean = false,
    val buffering: Boolean = false,
    /** The receiver is working on a command (cast). */
    val busy: Boolean = false,
    val ended: Boolean = false,
    /** A sentence for the user, or null while all is well. */
    val error: String? = null,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    /** How far playback could run on what has been read. */
    val bufferedMs: Long = 0L,
    /** A seek was asked for and has not landed yet. */
    val seekPending: Boolean = false,
    val volume: Int = 100,
    val muted: Boolean = false,
    val speed: Float = 1f,
    val videoWidth: Int? = null,
    val videoHeight: Int? = null,
    val subtitleStyle: SubtitleStyle? = null,
    val delays: Delays = Delays(),
    val chapters: List<Chapter> = emptyList(),
) {
    /** The same as [loaded], as the open-to-playing wait reads it. */
    val opened: Boolean get() = loaded

    /** Subtitle and audio delays, positive when they come later. */
    data class Delays(val subtitleMs: Long = 0L, val audioMs: Long = 0L)
}

/** Choices an open starts with. */
data class OpenPrefs(
    val speed: Float = 1f,
    /** Preferred audio language (ISO 639), when no track is named. */
    val audioLanguage: String? = null,
    /** The audio track to start with, as the engine numbers them. */
    val audioTrack: Int? = null,
    /** Preferred subtitle language (ISO 639); null is the interface's language. */
    val subtitleLanguage: String? = null,
    /** Subtitles start off, whatever [subtitleMode] says. */
    val subtitlesOff: Boolean = false,
    /** When subtitles come on by themselves. */
    val subtitleMode: SubtitleMode = SubtitleMode.Automatic,
)
