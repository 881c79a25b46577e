/*
 * Wraps libmpv, through mediamp's player, as a PlaybackEngine: four collectors and a 500 ms
 * polling loop fold the player's flows into one PlaybackStatus, while each control sets an mpv
 * property or runs an mpv command and mirrors the change in that status. open() carries a new
 * media through setMediaData, closes the previous media, then applies speed, start position and
 * track choices before playing. seek() records seekTarget and landSeek() clears it, so seekBy can
 * build on a seek that has not landed. Seek-bar frames come from a second player, created on first
 * use and guarded by previewLock. close() cancels the collectors, then frees both players and the
 * open media.
 */
package com.telronix.desktop.player

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.telronix.i18n.L
import com.telronix.platform.JobFailures
import com.telronix.platform.Logger
import com.telronix.player.AbLoop
import com.telronix.player.Chapter
import com.telronix.player.Stereo3d
import com.telronix.player.SubtitleMode
import com.telronix.player.SubtitleStyle
import com.telronix.player.VideoScale
import java.awt.image.BufferedImage
import java.io.File
import java.util.Locale
import javax.imageio.ImageIO
import kotlin.jvm.internal.Ref
import kotlin.math.log2
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.openani.mediamp.PlaybackException
import org.openani.mediamp.io.SeekableInput
import org.openani.mediamp.mpv.MpvMediampPlayer
import org.openani.mediamp.source.MediaData
import org.openani.mediamp.source.SeekableInputMediaData
import org.openani.mediamp.source.UriMediaData

/**
 * The local engine: libmpv through mediamp's [MpvMediampPlayer]. The player's flows are folded
 * into [state] by the collectors (state, events, media properties, position); controls set mpv
 * properties or run mpv commands. [hwdec] is mpv's hardware decoding choice ("no" decodes in
 * software).
 */
class MpvPlaybackEngine(private val hwdec: String) : PlaybackEngine {
    /**
     * The main player: every control, the collectors and the buffer poll work on this one
     * instance.
     */
    private val player = MpvMediampPlayer()
    /**
     * With SupervisorJob, a failing collector does not cancel the other collectors or the buffer
     * poll.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default + JobFailures.handler(TAG))

    /**
     * Internal so the collector classes in this package can update it; the controls update it
     * directly as well.
     */
    internal val _state = MutableStateFlow(PlaybackStatus())
    override val state: StateFlow<PlaybackStatus> = _state.asStateFlow()
    /**
     * Replaced whole by refreshTracks; empty until the first open reads a track list.
     */
    private val _tracks = MutableStateFlow<List<MediaTrack>>(emptyList())
    override val tracks: StateFlow<List<MediaTrack>> = _tracks.asStateFlow()

    /** Where a seek is going until mpv reports it landed; positions are ignored meanwhile. */
    @Volatile
    internal var seekTarget: Long? = null

    /**
     * The media now open: open() closes the one it replaces, and stop() and close() close this
     * one.
     */
    private var data: MediaData? = null
    /**
     * setScale and setStereo3d both take their aspect override strings from this one object.
     */
    private val aspect = AspectOwner()
    /**
     * Sets setVolume's ceiling: 200 while true, 100 otherwise.
     */
    private var boost = false

    /** A second, silent player for seek-bar frames; it reads only bytes already on disk. */
    private var preview: MpvMediampPlayer? = null
    /**
     * The media the preview player holds, compared by identity so that a new open makes the
     * grabber load again.
     */
    private var previewOf: MediaData? = null
    /**
     * Only one frame grab runs at a time, so two grabs never seek the shared grabber at once.
     */
    private val previewLock = Mutex()

    init {
        // Set before any media is loaded, so the first open already decodes this way.
        player.setProperty("hwdec", hwdec)
        // Ending leaves the last frame up and the media open, so "play again" needs no reopen.
        player.setProperty("keep-open", "yes")
        // Each collector gets the engine itself and writes what it reads into _state.
        scope.launch { player.state.collect(PlayerStateCollector(this@MpvPlaybackEngine)) }
        scope.launch { player.events.collect(PlaybackEventCollector(this@MpvPlaybackEngine)) }
        scope.launch { player.mediaProperties.collect(MediaPropertiesCollector(this@MpvPlaybackEngine)) }
        scope.launch { player.currentPositionMillis.collect(ProgressCollector(this@MpvPlaybackEngine, Ref.LongRef())) }
        // Polls the demuxer cache twice a second; the loop ends when close() cancels the scope.
        scope.launch {
            while (true) {
                delay(500)
                // A missing or non-numeric value skips this round and leaves bufferedMs unchanged.
                val cached = player.getProperty("demuxer-cache-time")?.toDoubleOrNull() ?: continue
                // mpv gives seconds: 12.5 becomes 12 500 ms.
                _state.update { it.copy(bufferedMs = (cached * 1000).toLong()) }
            }
        }
    }

    override suspend fun open(data: MediaData, startAtMs: Long, prefs: OpenPrefs) {
        // Kept so that it can be closed once the player has taken the new media.
        val previous = this.data
        this.data = data
        // A seek still pending from the previous media must not hold back positions of this one.
        seekTarget = null
        // Only volume, mute and subtitle style carry over; position, error, ended and chapters go
        // back to their defaults, and speed comes from prefs.
        _state.update {
            PlaybackStatus(loading = true, volume = it.volume, muted = it.muted, speed = prefs.speed, subtitleStyle = it.subtitleStyle)
        }
        try {
            player.setMediaData(data)
            // The same length and size as the last media emit nothing new, so they are read here.
            player.mediaProperties.value?.let { MediaPropertiesCollector(this).emit(it) }
        } catch (e: CancellationException) {
            // Rethrown so a cancelled open is not reported as a failed one.
            throw e
        } catch (e: Exception) {
            Logger.w(TAG, "Open failed", e)
            // An open left for another video or a stop reports to nobody: the state is no longer its own.
            if (this.data === data) _state.update { it.copy(loading = false, error = MpvErrors.describe(e.message, (e as? PlaybackException)?.code?.toString())) }
            // The state stays unloaded, and none of the steps below are applied.
            return
        } finally {
            // The player has let go of the previous media by now.
            if (previous !== data) previous?.let { runCatching { it.close() } }
        }
        // Speed, start position and tracks can only be applied once the media is set; a start of 0
        // needs no seek.
        player.setProperty("speed", prefs.speed.toString())
        if (startAtMs > 0) seekTo(startAtMs)
        // Read before the track choices, so audioFor and subtitleFor see this media's tracks.
        refreshTracks()
        (prefs.audioTrack ?: audioFor(prefs.audioLanguage))?.let { selectTrack(TrackType.Audio, it) }
        // Runs after the audio pick, whose refreshTracks marks the selected audio that Automatic
        // checks; a null answer sets "no".
        selectTrack(TrackType.Subtitle, subtitleFor(_tracks.value, prefs))
        _state.update { it.copy(loaded = true, loading = false) }
        player.play()
    }

    /**
     * Gives the id of the first audio track in that language; a null language, or no match, leaves
     * mpv's own pick.
     */
    private fun audioFor(language: String?): Int? = language?.let { wanted ->
        _tracks.value.firstOrNull { it.type == TrackType.Audio && sameLanguage(it.language, wanted) }?.id
    }

    /**
     * The subtitle track to open with among [tracks], in [OpenPrefs.subtitleLanguage] (else the
     * interface's): Automatic shows it when the sound is in another language, Always shows one
     * whenever there is any, Forced only shows a forced track; null shows none.
     */
    internal fun subtitleFor(tracks: List<MediaTrack>, prefs: OpenPrefs): Int? {
        // subtitlesOff wins over every mode.
        if (prefs.subtitlesOff) return null
        val wanted = prefs.subtitleLanguage ?: L.messages.tag
        // The sort puts tracks in the wanted language first and is stable, so Always and
        // ForcedOnly prefer that language and otherwise keep mpv's order.
        val subs = tracks.filter { it.type == TrackType.Subtitle }.sortedByDescending { sameLanguage(it.language, wanted) }
        return when (prefs.subtitleMode) {
            // Example: wanted "en" with the selected audio tagged "eng" gives null, because
            // sameLanguage matches the two; with the audio in French it gives the first English
            // subtitle.
            SubtitleMode.Automatic -> subs.firstOrNull { sameLanguage(it.language, wanted) }
                ?.takeUnless { tracks.any { t -> t.type == TrackType.Audio && t.selected && sameLanguage(t.language, wanted) } }
            SubtitleMode.Always -> subs.firstOrNull()
            SubtitleMode.ForcedOnly -> subs.firstOrNull { it.forced }
        }?.id
    }

    /**
     * Clears ended so the next togglePlay pauses instead of starting over.
     */
    override fun play() {
        _state.update { it.copy(ended = false) }
        player.play()
    }

    override fun pause() = player.pause()

    override fun stop() {
        player.stopPlayback()
        // The media is let go with the player, so its file is free once the player is left.
        data?.let { runCatching { it.close() } }
        data = null
        // Only playing is cleared; loaded, position and tracks keep their last values.
        _state.update { it.copy(playing = false) }
    }

    override fun togglePlay() {
        val now = _state.value
        when {
            now.ended -> {
                // An ended video starts again from the beginning.
                seekTo(0)
                play()
            }
            now.playing -> pause()
            else -> play()
        }
    }

    override fun seekTo(positionMs: Long) = seek(positionMs, exact = false)

    override fun seekToExact(positionMs: Long) = seek(positionMs, exact = true)

    /**
     * Builds on a pending seek, so presses add up: at 60 000, two +5 000 presses before the first
     * seek lands reach 70 000, not 65 000.
     */
    override fun seekBy(deltaMs: Long) = seekTo((seekTarget ?: _state.value.positionMs) + deltaMs)

    private fun seek(positionMs: Long, exact: Boolean) {
        val duration = _state.value.durationMs
        // With a 90 000 ms duration, 95 000 becomes 90 000; with an unknown duration (0), only
        // negatives are raised to 0.
        val target = if (duration > 0) positionMs.coerceIn(0, duration) else positionMs.coerceAtLeast(0)
        seekTarget = target
        // The state shows the target at once; buffering and seekPending hold until landSeek.
        _state.update { it.copy(positionMs = target, seekPending = true, buffering = true, ended = false) }
        // The exact seek takes seconds: 61 500 ms is sent as "61.5".
        if (exact) player.command("seek", (target / 1000.0).toString(), "absolute+exact") else player.seekTo(target)
    }

    /** mpv finished a seek at [positionMs]: positions count again. */
    internal fun landSeek(positionMs: Long) {
        seekTarget = null
        // Buffering is read back from the player instead of being cleared outright, since it may
        // still be filling.
        _state.update { it.copy(positionMs = positionMs, seekPending = false, buffering = player.state.value.isBuffering) }
    }

    override fun frameStep(forward: Boolean) {
        player.command(if (forward) "frame-step" else "frame-back-step")
    }

    override fun setSpeed(speed: Float) {
        player.setProperty("speed", speed.toString())
        _state.update { it.copy(speed = speed) }
    }

    override fun setVolume(percent: Int) {
        // Without the boost, 150 becomes 100; negative values become 0.
        val volume = percent.coerceIn(0, if (boost) 200 else 100)
        player.setProperty("volume", volume.toString())
        _state.update { it.copy(volume = volume) }
    }

    override fun setMuted(muted: Boolean) {
        player.setProperty("mute", if (muted) "yes" else "no")
        _state.update { it.copy(muted = muted) }
    }

    override fun selectTrack(type: TrackType, id: Int?) {
        val property = when (type) {
            TrackType.Audio -> "aid"
            TrackType.Subtitle -> "sid"
            TrackType.Video -> "vid"
        }
        // A null id sends "no", which turns that kind of track off; the refresh then picks up the
        // new selected flags.
        player.setProperty(property, id?.toString() ?: "no")
        refreshTracks()
    }

    override fun setScale(scale: VideoScale) {
        // Aspect, keepaspect and panscan are set together, so a scale never keeps part of an
        // earlier one.
        player.setProperty("video-aspect-override", aspect.scale(scale))
        val fill = VideoAspect.fill(scale)
        player.setProperty("keepaspect", if (fill.keepAspect) "yes" else "no")
        player.setProperty("panscan", fill.panscan.toString())
    }

    /** mpv zooms in powers of two and pans in fractions of the zoomed picture. */
    override fun setZoom(zoom: Double, panX: Double, panY: Double) {
        // A zoom below 1 is raised to 1, which leaves room 0, so any pan has no effect.
        val z = zoom.coerceAtLeast(1.0)
        // A zoom of 2 gives room 0.25 and video-zoom log2(2) = 1, so a pan of 1 moves by a quarter
        // of the zoomed picture.
        val room = (z - 1) / (2 * z)
        player.setProperty("video-zoom", log2(z).toString())
        player.setProperty("video-pan-x", (panX * room).toString())
        player.setProperty("video-pan-y", (panY * room).toString())
    }

    override fun setDownmix(stereo: Boolean) {
        player.setProperty("audio-channels", if (stereo) "stereo" else "auto")
    }

    override fun setVolumeBoost(on: Boolean) {
        boost = on
        player.setProperty("volume-max", if (on) "200" else "100")
        // Turning the boost off also pulls a volume above 100 back to 100.
        if (!on && _state.value.volume > 100) setVolume(100)
    }

    /** Night mode evens out loud and quiet passages. */
    override fun setNightMode(on: Boolean) {
        // The empty value clears mpv's audio filter list; either value replaces any filter set
        // there before.
        player.setProperty("af", if (on) "lavfi=[dynaudnorm=f=250:g=15]" else "")
    }

    override fun setStereo3d(stereo: Stereo3d) {
        val status = _state.value
        if (stereo.on) {
            val packed = if (stereo.layout == Stereo3d.Layout.TopBottom) "abl" else "sbsl"
            val shown = if (stereo.view == Stereo3d.View.Vr) "sbsl" else "ml"
            // Replaces the whole video filter list with this one filter.
            player.setProperty("vf", "stereo3d=$packed:$shown")
            // An unknown video size is passed on as 0 x 0.
            player.setProperty("video-aspect-override", aspect.stereo(stereo, status.videoWidth ?: 0, status.videoHeight ?: 0))
        } else {
            player.setProperty("vf", "")
            player.setProperty("video-aspect-override", aspect.stereoOff())
        }
    }

    override fun setSubtitleStyle(style: SubtitleStyle) {
        player.setProperty("sub-scale", style.scale.toString())
        // An ARGB int is written as eight hex digits, for example 0xFFFFFFFF as "#FFFFFFFF".
        player.setProperty("sub-color", "#%08X".format(style.color))
        player.setProperty("sub-border-size", if (style.outline) "3" else "0")
        // A box replaces the outline in mpv, so it is only drawn when it shows at all.
        val box = (style.backgroundOpacity.coerceIn(0f, 1f) * 255).toInt()
        player.setProperty("sub-border-style", if (box > 0) "background-box" else "outline-and-shadow")
        player.setProperty("sub-back-color", "#%02X000000".format(box))
        // mpv measures the margin on a 720-line picture.
        player.setProperty("sub-margin-y", (720 * style.marginPct / 100).toString())
        player.setProperty("sub-bold", if (style.bold) "yes" else "no")
        _state.update { it.copy(subtitleStyle = style) }
    }

    override fun setSubtitleDelay(ms: Long) {
        // mpv takes seconds: 250 ms is sent as "0.25".
        player.setProperty("sub-delay", (ms / 1000.0).toString())
        _state.update { it.copy(delays = it.delays.copy(subtitleMs = ms)) }
    }

    override fun setAudioDelay(ms: Long) {
        player.setProperty("audio-delay", (ms / 1000.0).toString())
        _state.update { it.copy(delays = it.delays.copy(audioMs = ms)) }
    }

    /**
     * The track list is refreshed only when mpv accepted the file.
     */
    override fun addSubtitle(path: String): Boolean =
        player.command("sub-add", path, "select").also { if (it) refreshTracks() }

    override suspend fun screenshot(file: File, withSubtitles: Boolean): Boolean = withContext(Dispatchers.IO) {
        // Counts as saved only when mpv reports success and the file exists.
        player.command("screenshot-to-file", file.absolutePath, if (withSubtitles) "subtitles" else "video") && file.isFile
    }

    override fun setAbLoop(loop: AbLoop?) {
        // A null loop clears both points; a loop without a B end clears only B.
        player.setProperty("ab-loop-a", loop?.let { (it.aMs / 1000.0).toString() } ?: "no")
        player.setProperty("ab-loop-b", loop?.bMs?.let { (it / 1000.0).toString() } ?: "no")
    }

    override suspend fun previewFrame(positionMs: Long, width: Int, height: Int): ImageBitmap? = withContext(Dispatchers.IO) {
        // With no media open there is no frame to grab.
        val current = data ?: return@withContext null
        // Telegram media is wrapped as DiskOnly; URIs are used as they are; any other kind gets no
        // preview.
        val source = when (current) {
            is TdMediaData -> DiskOnly(current)
            is UriMediaData -> current
            else -> return@withContext null
        }
        previewLock.withLock {
            // Created once with the same decoding choice and then reused for every later frame.
            val grabber = preview ?: MpvMediampPlayer().also {
                it.setProperty("hwdec", hwdec)
                preview = it
            }
            if (previewOf !== current) {
                grabber.setMediaData(source)
                previewOf = current
            }
            grabber.seekTo(positionMs)
            // A fresh temporary file per frame, deleted in the finally block even when the grab
            // fails.
            val file = File.createTempFile("telronix-frame", ".png")
            try {
                if (!grabber.command("screenshot-to-file", file.path, "video")) return@withContext null
                // An image ImageIO cannot read gives null.
                ImageIO.read(file)?.let { fit(it, width, height).toComposeImageBitmap() }
            } finally {
                file.delete()
            }
        }
    }

    override fun details(): List<Pair<String, String>> = buildList {
        val status = _state.value
        _tracks.value.firstOrNull { it.type == TrackType.Video && it.selected }?.let {
            add("Video" to listOfNotNull(it.codec, "${status.videoWidth}x${status.videoHeight}").joinToString(" "))
        }
        _tracks.value.firstOrNull { it.type == TrackType.Audio && it.selected }?.let {
            add("Audio" to listOfNotNull(it.codec, it.channels?.let { c -> "${c}ch" }).joinToString(" "))
        }
        // Reports the configured hwdec choice, not what mpv ended up using.
        add("Decoder" to if (hwdec == "no") "software" else "hardware ($hwdec)")
    }

    /**
     * The scope is cancelled first, so no collector reads the players while they close.
     */
    override fun close() {
        scope.cancel()
        preview?.close()
        player.close()
        data?.let { runCatching { it.close() } }
        data = null
    }

    /** Reads mpv's track and chapter lists into [tracks] and the status. */
    private fun refreshTracks() {
        // A missing or unparsable list leaves both the tracks and the chapters as they were.
        val list = player.getProperty("track-list")?.let { runCatching { JSONArray(it) }.getOrNull() } ?: return
        // Tracks of any other type are dropped by mapNotNull.
        _tracks.value = (0 until list.length()).mapNotNull { i ->
            val t = list.getJSONObject(i)
            MediaTrack(
                id = t.optInt("id"),
                type = when (t.optString("type")) {
                    "audio" -> TrackType.Audio
                    "sub" -> TrackType.Subtitle
                    "video" -> TrackType.Video
                    else -> return@mapNotNull null
                },
                title = t.text("title"),
                language = t.text("lang"),
                codec = t.text("codec"),
                channels = t.optInt("demux-channel-count").takeIf { it > 0 },
                selected = t.optBoolean("selected"),
                isDefault = t.optBoolean("default"),
                external = t.optBoolean("external"),
                forced = t.optBoolean("forced"),
            )
        }
        // Chapters are updated only when mpv returns a list that parses.
        val chapters = player.getProperty("chapter-list")?.let { runCatching { JSONArray(it) }.getOrNull() }
        if (chapters != null) {
            _state.update {
                it.copy(chapters = (0 until chapters.length()).map { i ->
                    val c = chapters.getJSONObject(i)
                    // mpv gives chapter times in seconds: 90.5 becomes 90 500 ms.
                    Chapter(c.optString("title"), (c.optDouble("time") * 1000).toLong())
                })
            }
        }
    }

    /**
     * Blank or absent keys both become null.
     */
    private fun JSONObject.text(key: String): String? = optString(key).takeIf { it.isNotBlank() }

    /** "en" and "eng" name the same language. */
    private fun sameLanguage(a: String?, b: String): Boolean {
        // A track with no language never matches.
        if (a.isNullOrBlank()) return false
        if (a.equals(b, ignoreCase = true)) return true
        // Both sides are compared by their three-letter codes, so "en" and "eng" both give "eng";
        // a tag with no such code throws and counts as no match.
        return runCatching { Locale.forLanguageTag(a).isO3Language == Locale.forLanguageTag(b).isO3Language }.getOrDefault(false)
    }

    /** [image] scaled to fit [width] x [height], keeping its shape. */
    private fun fit(image: BufferedImage, width: Int, height: Int): BufferedImage {
        // The image is never enlarged: 1920x1080 into 320x180 gives scale 1/6 and 320x180, while a
        // smaller image keeps its size.
        val scale = minOf(width.toDouble() / image.width, height.toDouble() / image.height, 1.0)
        val w = (image.width * scale).toInt().coerceAtLeast(1)
        val h = (image.height * scale).toInt().coerceAtLeast(1)
        // The copy is drawn in RGB without alpha, at least 1 pixel each way.
        return BufferedImage(w, h, BufferedImage.TYPE_INT_RGB).also {
            val g = it.createGraphics()
            g.drawImage(image, 0, 0, w, h, null)
            g.dispose()
        }
    }

    /** The same Telegram media, read only as far as it is on disk: a frame never starts a download. */
    private class DiskOnly(private val media: TdMediaData) : SeekableInputMediaData {
        /**
         * Same uri as the playing media, so the grabber opens the same stream.
         */
        override val uri: String get() = media.uri

        /**
         * Reads the playing media's bytes through DiskOnlyInput.
         */
        override suspend fun createInput(): SeekableInput = DiskOnlyInput(media.bytes)

        // The bytes belong to the playing media, which closes them.
        override fun close() = Unit
    }

    /**
     * Tag for this class's log lines and for its scope's failure handler.
     */
    private companion object {
        const val TAG = "MpvPlaybackEngine"
    }
}
