/*
 * Casts a local video to a remote receiver and keeps the player's state in step with what that
 * receiver reports. ensureServer starts a CastServer on the LAN address that reaches the receiver
 * and wraps it in CastStreams; load then cannot work without it. startRoute tries the plan's
 * routes in order from routeIndex: each load publishes a stream, sends it to the receiver and
 * keeps it only if the receiver answers Loaded. watch runs collectors and a ticking loop that pass
 * receiver status through publishState into the shared _state, _phase and place. Playback controls
 * record the requested state in mapper and forward the command to the receiver.
 */
package com.telronix.desktop.cast

import com.telronix.cast.CastFormats
import com.telronix.cast.CastPhase
import com.telronix.cast.CastPlace
import com.telronix.cast.CastPlan
import com.telronix.cast.CastRoute
import com.telronix.cast.CastServer
import com.telronix.cast.CastSource
import com.telronix.cast.CastStateMapper
import com.telronix.cast.CastStreams
import com.telronix.cast.CastView
import com.telronix.cast.HlsRendition
import com.telronix.cast.HlsTrackMatch
import com.telronix.cast.LanAddress
import com.telronix.cast.MediaProbe
import com.telronix.cast.Support
import com.telronix.desktop.player.MediaTrack
import com.telronix.desktop.player.OpenPrefs
import com.telronix.desktop.player.PlaybackEngine
import com.telronix.desktop.player.PlaybackStatus
import com.telronix.desktop.player.TrackType
import com.telronix.i18n.L
import com.telronix.platform.JobFailures
import com.telronix.platform.Logger
import com.telronix.player.AbLoop
import com.telronix.player.SubtitleStyle
import com.telronix.player.VideoScale
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.openani.mediamp.source.MediaData

/**
 * 投放播放引擎：经本地 [CastServer] 起流，交给接收端播放；播放控制都转给 [receiver]。
 */
class CastPlaybackEngine(
    /** 交互的设备：播放、暂停、拖动、声音都对准它。 */
    val receiver: Receiver,
    /** 给接收端显示的标题。 */
    private val describe: () -> CastTitle,
) : PlaybackEngine {

    /**
     * Loads, retries and the watcher run here. The SupervisorJob stops one failing child from
     * cancelling its siblings. close and abandon cancel the whole scope, and after that nothing
     * launched on it runs.
     */
    private val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO + JobFailures.handler("CastPlaybackEngine"),
    )

    /**
     * Replaced by ensureServer whenever it is null or no longer running. close and abandon stop it
     * and set it back to null.
     */
    private var server: CastServer? = null

    /**
     * Built together with server in ensureServer. load and addSubtitle return false while it is
     * null.
     */
    private var streams: CastStreams? = null

    /**
     * Kept only so closeData can close it.
     */
    internal var data: MediaData? = null

    /**
     * Needed by load, which returns false while this is null.
     */
    internal var source: CastSource? = null

    /**
     * Passed to streams.publish with every load.
     */
    internal var name: String = "video"

    /**
     * Supplies the duration, audio tracks and text tracks read by load, noteFor, publishTracks and
     * details.
     */
    internal var probe: MediaProbe? = null

    /**
     * Ordered routes, which startRoute tries from routeIndex onward.
     */
    internal var plan: CastPlan? = null

    /**
     * Index of the route in use or tried next. startRoute moves it forward on each refusal,
     * onMedia moves it on an early failure, and retry resets it to 0 when nothing is loaded.
     */
    internal var routeIndex = 0

    /**
     * The route the receiver last accepted, with the chosen audio track already applied. retry,
     * seekTo and track changes reload this one.
     */
    private var route: CastRoute? = null

    /**
     * Set only after the receiver answers Loaded. While it is null, seekTo does nothing and
     * publishState reports Starting unless a load is running.
     */
    private var published: CastStreams.Published? = null

    /** 选中的声轨编号；null 表示未指定。 */
    internal var audio: Int? = null

    /**
     * Side-loaded subtitle files. Each id is SUB_BASE plus the list position when added, so the
     * first is 1000 and the second 1001.
     */
    internal val subs = ArrayList<Sub>()

    /**
     * Subtitle id sent as activeTrackIds on non-HLS loads. Under HLS it mirrors the file id of
     * hlsText.
     */
    internal var activeSub: Int? = null

    /** HLS 下选中的音轨 rendition。 */
    private var hlsAudio: HlsRendition? = null

    /** HLS 下选中的字幕 rendition。 */
    internal var hlsText: HlsRendition? = null

    /** 本次加载后是否已按接收端回报的轨道核定过活动轨。 */
    private var tracksSent = false

    /**
     * Combines receiver status with the latest load and play/pause requests into a CastView.
     */
    private val mapper = CastStateMapper()

    /**
     * Set again by each open, so a newly opened video autoplays as on this computer.
     */
    private var wantPlaying = true

    /**
     * Sent to the receiver again after every successful load when it is not 1.
     */
    internal var speed = 1.0f

    /** 上次加载成功的时刻（nanoTime）。 */
    private var loadedAt = 0L

    /** [load] 进行中。 */
    private var loading = false

    /** 进度条采用的位置。 */
    internal var place = CastPlace()

    /**
     * Only one watcher loop runs at a time, because watch cancels the previous one first.
     */
    private var watcher: Job? = null

    // ---- PlaybackEngine：状态 ----

    internal val _state = MutableStateFlow(PlaybackStatus())

    /**
     * Read-only view of _state, which publishState and the controls rewrite by copying.
     */
    override val state: StateFlow<PlaybackStatus> = _state.asStateFlow()

    private val _tracks = MutableStateFlow<List<MediaTrack>>(emptyList())

    override val tracks: StateFlow<List<MediaTrack>> = _tracks.asStateFlow()

    /** 给用户的投放说明。 */
    private val _note = MutableStateFlow<String?>(null)

    val note: StateFlow<String?> = _note.asStateFlow()

    /** 投放阶段。 */
    internal val _phase = MutableStateFlow(CastPhase.Starting)

    val phase: StateFlow<CastPhase> = _phase.asStateFlow()

    /**
     * Position taken from place. It is the start point for reloads and also fills both positionMs
     * and bufferedMs.
     */
    private val targetMs: Long
        get() = place.ms

    /**
     * Based on the monotonic nanoTime, so it is only meaningful compared with other nowMs values,
     * never as wall-clock time.
     */
    private fun nowMs(): Long = System.nanoTime() / 1_000_000

    // The open itself lives in CastPlaybackEngineOpen.kt, which reports failures through the state.
    override suspend fun open(data: MediaData, startAtMs: Long, prefs: OpenPrefs) =
        withContext(Dispatchers.IO) { wantPlaying = true; runOpen(data, startAtMs, prefs) }

    /**
     * Reports that the video may be too large when the probe says so for the receiver's caps.
     * Otherwise it uses the receiver's last error, falling back to the generic failure text.
     */
    internal fun failureText(): String =
        if (CastFormats.mayBeTooLarge(probe?.video, receiver.caps)) {
            L.castLoadFailedLarge
        } else {
            receiver.lastError ?: L.castLoadFailed
        }

    /**
     * Must succeed before load, because load returns false without streams.
     */
    internal fun ensureServer() {
        val existing = server
        // A running server is reused, so repeated calls from retry cost nothing.
        if (existing != null && existing.running) return
        // No local address that reaches the receiver means casting cannot start, so the
        // IOException carries the connect-failed text.
        val address = LanAddress.forReceiver(receiver.address)
            ?: throw IOException(L.castConnectFailed(receiver.name))
        // allowedClient is passed to the server only when the receiver supplies one.
        val fresh = receiver.allowedClient?.let { CastServer(address, allowedClient = it) } ?: CastServer(address)
        fresh.start()
        server = fresh
        // DLNA receivers get streams served through DlnaServingFunction. streams is replaced
        // together with server, so URLs published earlier belong to the old server.
        streams = if (receiver.kind == ReceiverKind.Dlna) {
            CastStreams(fresh, filter = DlnaServingFunction)
        } else {
            CastStreams(fresh)
        }
    }

    /** 从当前序号起依次试方案，全部失败就抛出。 */
    internal suspend fun startRoute(atMs: Long) {
        // With no plan it returns without trying anything, so the caller sees success.
        val plan = this.plan ?: return
        // Example: three routes with routeIndex 0. If route 0 is refused and route 1 loads,
        // routeIndex stays at 1, so a later early failure in onMedia moves on to route 2.
        while (routeIndex < plan.routes.size) {
            val route = plan.routes[routeIndex]
            if (load(route, atMs)) return
            routeIndex++
        }
        // Reached only when every route from routeIndex on was refused; routeIndex is then equal
        // to routes.size.
        throw IOException(failureText())
    }

    /**
     * 按这条方案起流并让接收端加载；接收端接受了才返回 true。
     */
    private suspend fun load(route: CastRoute, atMs: Long): Boolean {
        // Any missing piece makes this attempt count as a refusal in startRoute.
        val streams = this.streams ?: return false
        val source = this.source ?: return false
        val probe = this.probe ?: return false

        // Set before publishState so the mapper and _state show loading. The finally block clears
        // it on every exit.
        loading = true
        // The progress bar shows atMs while the receiver is still loading.
        place.expect(atMs, nowMs())
        publishState()

        return try {
            // 把选中的声轨套进方案。
            val corrected = when (route) {
                is CastRoute.Hls -> {
                    val wanted = audio
                    route.copy(
                        audioTrack = when {
                            // The wanted number is used only if this HLS route carries that audio
                            // track; otherwise the route keeps its own audioTrack.
                            wanted != null && route.audio.any { it.number == wanted } -> wanted
                            else -> route.audioTrack
                        },
                    )
                }

                is CastRoute.Remux -> {
                    val wanted = audio
                    // 只保留 mp4 能装的声轨。
                    val kept = wanted?.takeIf { number ->
                        val track = probe.audio.find { it.number == number }
                        // Example: if wanted is 2 but track 2's codec is not in MP4_AUDIO, kept is
                        // null and the remux has no chosen track. A null wanted also gives null.
                        track != null && CastFormats.MP4_AUDIO.any { it == track.codec }
                    }
                    route.copy(audioTrack = kept)
                }

                else -> route
            }

            // publish may throw; the catch below turns that into false so the next route is tried.
            val published = streams.publish(source, probe, corrected, atMs, name)
            val currentTitle = describe()
            // 优先用起流报的片长，否则按探测片长减去起点偏移。
            val duration = when {
                // Example: published duration 0, probe 600000, offsetMs 120000 gives 480000.
                published.durationMs > 0 -> published.durationMs

                probe.durationMs > 0 -> (probe.durationMs - published.offsetMs).coerceAtLeast(0)

                else -> 0L
            }

            // A non-seekable stream is published starting at atMs, so the receiver is told to
            // start at 0; publishState adds offsetMs back to positions.
            val sent = receiver.load(
                ReceiverLoad(
                    url = published.url,
                    mime = published.mime,
                    title = currentTitle.title,
                    subtitle = currentTitle.subtitle,
                    durationMs = duration,
                    startMs = if (published.seekable) atMs else 0L,
                    autoplay = wantPlaying,
                    hls = published.hls,
                    seekable = published.seekable,
                    // HLS 不带外挂字幕。
                    sideTracks = if (published.hls) {
                        emptyList()
                    } else {
                        subs.map { SideTrack(it.id, it.label, it.language, it.url) }
                    },
                    activeTrackIds = if (published.hls) emptyList() else listOfNotNull(activeSub),
                ),
            )

            // Any answer other than Loaded counts as a refusal. published and route keep their
            // previous values.
            if (sent !is ReceiverAnswer.Loaded) {
                Logger.w(TAG, "Receiver refused ${corrected::class.simpleName}")
                return false
            }

            // Stored only after acceptance, so onMedia and publishState never treat status from a
            // refused stream as this engine's.
            this.published = published
            this.route = corrected
            loadedAt = System.nanoTime()
            // The mapper learns the load time and the wanted play state, and uses them in later
            // map calls.
            mapper.loaded(nowMs(), wantPlaying)
            if (published.hls) {
                // 先按选中的声轨找，找不到退到默认音轨。
                hlsAudio = published.renditions.find {
                    it.kind == HlsRendition.Kind.Audio && it.trackNumber == audio
                } ?: published.renditions.find { it.kind == HlsRendition.Kind.Audio && it.isDefault }
                // 先按字幕文件 id 找，找不到沿用同 URI 的那条。
                hlsText = published.renditions.find { it.fileId != null && it.fileId == activeSub?.toLong() }
                    ?: hlsText?.let { prior -> published.renditions.find { it.uri == prior.uri } }
                // Cleared so the next onMedia that brings receiver tracks settles the audio choice
                // again for this load.
                tracksSent = false
            }
            // 加载后补发播放速度。
            if (speed != 1f) receiver.setRate(speed.toDouble())
            // Replaced on every successful load, and can be cleared to null.
            _note.value = noteFor(corrected)
            _state.value = _state.value.copy(
                loaded = true,
                durationMs = probe.durationMs.takeIf { it > 0 } ?: duration,
                error = null,
            )
            publishTracks()
            true
        } catch (cancelled: CancellationException) {
            // Cancellation is passed on, so a cancelled job stops instead of being counted as a
            // refused route.
            throw cancelled
        } catch (e: Exception) {
            Logger.w(TAG, "Load failed", e)
            false
        } finally {
            // Runs on acceptance, refusal and exception alike, so loading never stays true.
            loading = false
            publishState()
        }
    }

    /** 说明当前方案对音视频做了什么的提示。 */
    private fun noteFor(route: CastRoute): String? {
        // The first matching case wins. For example, a Remux whose chosen codec the receiver does
        // not support gets the silent note from the codec check before the Remux null check is
        // reached.
        val probe = this.probe ?: return null
        val track = probe.audio.find { it.number == audio }
        val audioCodec = track?.codec
        return when {
            route is CastRoute.TranscodeVideo -> L.castConvertingComputer

            route is CastRoute.ConvertAudio -> L.castSoundConvertedComputer

            // An HLS route that drops all audio from a file that has audio is flagged silent. Any
            // other HLS route gets no note and never reaches the checks below.
            route is CastRoute.Hls -> if (route.audio.isEmpty() && probe.audio.isNotEmpty()) {
                L.castSilent
            } else {
                null
            }

            audioCodec != null && CastFormats.audioSupport(audioCodec, receiver.caps) == Support.No ->
                L.castSilent

            route is CastRoute.Remux && route.audioTrack == null && probe.audio.isNotEmpty() ->
                L.castSilent

            // Only reached when no other case matched: the file has embedded text subtitles but
            // none were side-loaded.
            probe.text.any { it.isText } && subs.isEmpty() -> L.castSubtitlesInside

            else -> null
        }
    }

    /**
     * Child jobs follow media and volume changes, and the loop republishes every TICK_MS so the
     * position moves even without new receiver status. The loop ends only when the watcher or the
     * scope is cancelled.
     */
    internal fun watch() {
        watcher?.cancel()
        watcher = scope.launch {
            launch { receiver.media.collect { onMedia(it) } }
            launch { receiver.volume.collect { publishState() } }
            while (true) {
                delay(TICK_MS)
                publishState()
                closeIfIdle()
            }
        }
    }

    /**
     * 暂停超过接收端的空闲上限，就停掉接收端的媒体和本地服务器。
     */
    private fun closeIfIdle() {
        // Without a receiver idle limit, nothing is ever closed here.
        val limit = receiver.idleLimitMs ?: return
        val server = this.server ?: return
        if (!server.running) return
        // Closes only when paused and the server has been idle at least limit; with a limit of
        // 600000, an idle time of 599999 keeps it open.
        if (_phase.value != CastPhase.Paused || server.idleMs() < limit) return
        Logger.i(TAG, "Paused and untouched for ${server.idleMs() / 1000} s, closing the server")
        runCatching { receiver.stopMedia() }
        runCatching { server.stop() }
        // If the phase then reads Failed or Stopped, play goes through retry, and ensureServer
        // starts a new server because this one no longer runs.
        wantPlaying = false
        _note.value = L.castIdleClosed
    }

    /** 处理接收端的媒体状态：加载后不久失败就换下一条方案，HLS 下核定音轨。 */
    internal suspend fun onMedia(media: RemoteMediaStatus) {
        // Status arriving before anything is published is ignored.
        val published = published ?: return
        // 不是这边发出的内容就不管。
        if (media.contentId != null && media.contentId != published.url) return

        publishState()
        // Skipped while a load runs, so a failure reported mid-load does not start a second
        // switch.
        if (_phase.value == CastPhase.Failed && !loading) {
            val elapsed = (System.nanoTime() - loadedAt) / 1_000_000

            val plan = plan
            // Example: failed 5 s after loading with 3 routes at index 1, it moves to index 2.
            // After 20 s, or on the last route, the phase stays Failed and publishState supplies
            // the error.
            if (plan != null && elapsed < EARLY_FAILURE_MS && routeIndex + 1 < plan.routes.size) {
                Logger.i(TAG, "Receiver failed on ${route?.let { it::class.simpleName }}, trying the next way")
                routeIndex++
                this.published = null
                // startRoute continues through every remaining route from targetMs, not just the
                // next one.
                runCatching { startRoute(targetMs) }
                    .onFailure {
                        if (it is CancellationException) throw it
                        // Every remaining route was refused, so the error text is shown.
                        _state.value = _state.value.copy(error = failureText())
                    }
            }
            return
        }

        // Runs once per load, on the first status that lists receiver tracks.
        if (published.hls && !tracksSent && media.tracks.isNotEmpty()) {
            tracksSent = true
            // If the settled rendition has a track number, audio follows it so reloads and the
            // track menu agree.
            hlsAudio = HlsTrackMatch.settle(
                hlsAudio,
                published.renditions,
                media.tracks,
                media.activeTrackIds.map { it.toLong() },
            )?.also { hls -> hls.trackNumber?.let { audio = it } }
            sendTracks(force = false)
        }
        // The HLS menu depends on receiver tracks, so it is rebuilt on every status.
        if (published.hls) publishTracks()
    }

    /** 按匹配结果把活动轨发给接收端；不强制时只在有变化时发。 */
    private fun sendTracks(force: Boolean) {
        val published = published ?: return
        val media = receiver.media.value
        // Receiver tracks are paired with published renditions before the active ids are worked
        // out.
        val matches = HlsTrackMatch.match(published.renditions, media.tracks)
        val current = media.activeTrackIds.map { it.toLong() }
        val active = HlsTrackMatch.activeIds(
            matches,
            media.tracks,
            current,
            hlsAudio,
            hlsText,
        )
        Logger.i(TAG, "Tracks ${media.tracks} matched $matches; active $current -> $active")
        // Compared as sets, so the same ids in a different order send nothing unless force is
        // true.
        if (force || active.toSet() != current.toSet()) {
            receiver.setActiveTracks(active)
        }
    }

    internal fun publishState() {
        val published = published

        val media = receiver.media.value
        // Status counts as this engine's when the receiver reports no content id or the published
        // URL.
        val owned = published != null && (media.contentId == null || media.contentId == published.url)
        val volume = receiver.volume.value
        // 优先用探测出的片长。
        val duration = probe?.durationMs?.takeIf { it > 0 } ?: published?.durationMs ?: 0L
        // With nothing published and no load running, the mapper is skipped and the view shows
        // Starting at the target position.
        val view = if (published == null && !loading) {
            CastView(
                phase = CastPhase.Starting,
                reported = targetMs,
                playing = wantPlaying,
            )
        } else {
            mapper.map(
                media = if (owned) media.toReceiverMedia().let { it.copy(positionMs = it.positionMs + published.offsetMs) } else null,
                loading = loading,
                nowMs = nowMs(),
                fallback = targetMs,
                duration = duration,
            )
        }
        // place learns only from this engine's status outside loads, so a stale position from an
        // earlier stream cannot move the bar.
        if (!loading && owned) place.heard(view, nowMs())
        _phase.value = view.phase

        // An error is cleared once the phase is Playing, Paused or Buffering, kept or filled in on
        // Failed, and otherwise left as it was.
        _state.value = _state.value.copy(
            loaded = published != null,
            positionMs = targetMs,
            durationMs = duration,
            bufferedMs = targetMs,
            playing = view.showsPause,
            busy = view.busy,
            loading = loading,
            ended = view.phase == CastPhase.Ended,
            error = when (view.phase) {
                CastPhase.Failed -> _state.value.error ?: failureText()

                CastPhase.Playing, CastPhase.Paused, CastPhase.Buffering -> null

                else -> _state.value.error
            },
            volume = (volume.level * 100).toInt(),
            muted = volume.muted,
            speed = speed,
        )
    }

    private fun publishTracks() {
        val probe = this.probe ?: return
        val published = published
        // Audio offers whose track number matches no probed track are dropped. Text renditions get
        // TEXT_BASE plus their index in rendition order, and selectTrack reverses this mapping.
        if (published != null && published.hls) {
            val media = receiver.media.value
            val renditions = published.renditions
            val activeIds = media.activeTrackIds.map { it.toLong() }
            _tracks.value = HlsTrackMatch.audioOffers(
                renditions,
                media.tracks,
                activeIds,
                hlsAudio,
            ).mapNotNull { offer ->
                val track = probe.audio.find { it.number == offer.rendition.trackNumber } ?: return@mapNotNull null
                MediaTrack(
                    id = track.number,
                    type = TrackType.Audio,
                    title = track.name,
                    language = track.language,
                    codec = track.codec,
                    channels = track.channels.takeIf { it > 0 },
                    selected = offer.selected,
                    isDefault = track.isDefault,
                    external = false,
                )
            } + renditions.filter { it.kind == HlsRendition.Kind.Text }.mapIndexed { index, rendition ->
                MediaTrack(
                    id = TEXT_BASE + index,
                    type = TrackType.Subtitle,
                    title = rendition.name,
                    language = rendition.language,
                    codec = "webvtt",
                    channels = null,
                    // 按 URI 判断选中。
                    selected = rendition.uri == hlsText?.uri,
                    isDefault = false,
                    external = rendition.fileId != null,
                )
            }
            return
        }
        // Non-HLS: every probed audio track and every side-loaded subtitle, with selection taken
        // from audio and activeSub.
        _tracks.value = probe.audio.map { track ->
            MediaTrack(
                id = track.number,
                type = TrackType.Audio,
                title = track.name,
                language = track.language,
                codec = track.codec,
                channels = track.channels.takeIf { it > 0 },
                selected = audio == track.number,
                isDefault = track.isDefault,
                external = false,
            )
        } + subs.map { sub ->
            MediaTrack(
                id = sub.id,
                type = TrackType.Subtitle,
                title = sub.label,
                language = sub.language,
                codec = "webvtt",
                channels = null,
                selected = activeSub == sub.id,
                isDefault = false,
                external = true,
            )
        }
    }

    /**
     * Same scaling as the volume in publishState.
     */
    internal fun volumePercent(): Int = (receiver.volume.value.level * 100).toInt()

    override fun play() {
        // Set first so a load started through retry autoplays.
        wantPlaying = true
        when (_phase.value) {
            // A failed or stopped cast cannot simply resume, so it is loaded again from targetMs.
            CastPhase.Failed, CastPhase.Stopped -> retry()

            // 播完了就回到开头再播。
            CastPhase.Ended -> {
                seekTo(0)
                receiver.play()
            }

            else -> {
                // The mapper learns of the request before the receiver confirms it.
                mapper.requested(playing = true, nowMs = nowMs())
                receiver.play()
            }
        }
        publishState()
    }

    override fun pause() {
        wantPlaying = false
        // Recorded in the mapper before the receiver is told, as in play.
        mapper.requested(playing = false, nowMs = nowMs())
        receiver.pause()
        publishState()
    }

    override fun stop() {
        wantPlaying = false
        // As for a pause, so the next status published doesn't say it plays on.
        mapper.requested(playing = false, nowMs = nowMs())
        receiver.stopMedia()
        // Only the playing flag changes here; the next publishState recomputes the rest.
        _state.value = _state.value.copy(playing = false)
    }

    override fun togglePlay() {
        // An ended cast counts as not playing, so toggling goes through play and starts again from
        // 0.
        if (_state.value.playing && !_state.value.ended) pause() else play()
    }

    /**
     * 清掉错误后重新加载：已有方案就重载它，否则从第一条方案重来。
     */
    fun retry() {
        _state.value = _state.value.copy(error = null)
        // Captured before launching, so later changes to place do not move the reload point.
        val atMs = targetMs
        scope.launch {
            val route = route
            // A loaded route is reloaded as it is. Otherwise the plan restarts from its first
            // route, and a failing ensureServer also gives ok false.
            val ok = if (route != null && published != null) {
                runCatching { ensureServer() }.isSuccess && load(route, atMs)
            } else {
                runCatching {
                    ensureServer()
                    routeIndex = 0
                    startRoute(atMs)
                }.onFailure { if (it is CancellationException) throw it }.isSuccess
            }
            // Reached when every attempt failed, so the error text is shown.
            if (!ok) _state.value = _state.value.copy(error = failureText())
        }
    }

    override fun seekTo(positionMs: Long) {
        val published = published ?: return
        // A seekable stream on a receiver that cannot seek only gets a note; the position does not
        // change.
        if (published.seekable && !receiver.canSeek) {
            _note.value = L.castCannotSeek
            return
        }
        val snapped = positionMs.coerceAtLeast(0)
        val duration = _state.value.durationMs
        // Example: duration 600000 and a request of 700000 gives 599500; negative requests become
        // 0.
        val target = if (duration > 0) minOf(snapped, duration - 500) else snapped

        // The bar shows the target at once while the seek or reload runs.
        place.expect(target, nowMs())
        _state.value = _state.value.copy(positionMs = target, loading = true)

        if (published.seekable) {
            receiver.seek(target)
        } else {
            // 不可拖动的流只能从目标位置重新起流。
            val route = route ?: return
            scope.launch {
                // The reloaded stream starts at target, and publishState restores the offset in
                // the position.
                if (!load(route, target)) _state.value = _state.value.copy(error = failureText())
            }
        }
    }

    override fun seekBy(deltaMs: Long) {
        // Starts from the shown position; seekTo clamps the result.
        seekTo(_state.value.positionMs + deltaMs)
    }

    /**
     * Casting has no frame stepping, so this does nothing.
     */
    override fun frameStep(forward: Boolean) = Unit

    override fun setSpeed(speed: Float) {
        // Stored so load sends it again after any reload.
        this.speed = speed
        receiver.setRate(speed.toDouble())
        publishState()
    }

    override fun setVolume(percent: Int) {
        // 音量固定的接收端不调。
        if (receiver.volume.value.fixed) return
        // Clamped before scaling, so 150 becomes 1.0 and -5 becomes 0.0.
        receiver.setVolume(percent.coerceIn(0, 100) / 100.0)
    }

    override fun setMuted(muted: Boolean) = receiver.setMuted(muted)

    override fun selectTrack(type: TrackType, id: Int?) {
        val published = published
        when (type) {
            TrackType.Audio -> {
                // A null audio id is ignored.
                if (id == null) return

                if (published != null && published.hls) {
                    val media = receiver.media.value
                    // An id with no matching rendition is ignored.
                    val rendition = HlsTrackMatch.renditionFor(id, published.renditions, media.tracks)
                        ?: return
                    val playing = HlsTrackMatch.playing(
                        published.renditions,
                        media.tracks,
                        media.activeTrackIds.map { it.toLong() },
                    )
                    // Choosing the rendition that is already playing changes nothing.
                    if (rendition == playing) return

                    audio = id
                    hlsAudio = rendition
                    publishTracks()
                    // If the receiver already lists this rendition, only the active tracks change;
                    // otherwise the stream must be reloaded at targetMs.
                    if (HlsTrackMatch.match(published.renditions, receiver.media.value.tracks)[rendition] !=
                        null
                    ) {
                        // 接收端已有这条轨，直接切换活动轨。
                        sendTracks(force = true)
                    } else {
                        // 接收端没有这条轨，只能重新加载。
                        val atMs = targetMs
                        route?.let { scope.launch { load(it, atMs) } }
                    }
                    return
                }
                // Non-HLS: the same id is ignored, and a Direct route cannot change track, so only
                // a note is shown and audio stays as it was.
                if (audio == id) return
                val route = route
                if (route is CastRoute.Direct) {
                    _note.value = L.castAudioCannotSwitch
                    return
                }
                audio = id
                publishTracks()
                val atMs = _state.value.positionMs
                // Switching audio always builds a Remux with that track from the shown position;
                // load drops the track if its codec cannot go into mp4.
                scope.launch { load(CastRoute.Remux(id), atMs) }
            }

            TrackType.Subtitle -> {
                if (published != null && published.hls) {
                    val texts = published.renditions.filter { it.kind == HlsRendition.Kind.Text }
                    // Example: id 2001 picks the second text rendition; null or an out-of-range id
                    // selects none.
                    hlsText = id?.let { texts.getOrNull(it - TEXT_BASE) }

                    // Keeps activeSub in step with the chosen rendition's file id, or null for
                    // none.
                    activeSub = hlsText?.fileId?.toInt()
                    publishTracks()
                    sendTracks(force = true)
                    return
                }
                // The subtitle id is sent straight as the active track id, and null clears all.
                activeSub = id
                receiver.setActiveTracks(listOfNotNull(id?.toLong()))
                publishTracks()
            }

            // Video tracks cannot be chosen while casting.
            TrackType.Video -> Unit
        }
    }

    override fun addSubtitle(path: String): Boolean {
        val streams = streams ?: return false
        val file = File(path)
        // An unreadable file returns false without changing subs.
        val bytes = runCatching { file.readBytes() }.getOrNull() ?: return false
        // Example: with two subtitles already added the new id is 1002.
        val id = SUB_BASE + subs.size
        val url = runCatching {
            // A file without an extension is served as srt.
            streams.subtitle(id, bytes, file.extension.ifBlank { "srt" }, file.nameWithoutExtension)
        }.getOrNull() ?: return false

        // The new subtitle becomes the active one at once.
        subs += Sub(id, file.nameWithoutExtension, null, url)
        activeSub = id
        publishTracks()
        // 外挂字幕随加载一起发送，所以重新加载当前方案。
        val route = route ?: return true
        val atMs = _state.value.positionMs
        // Reloads from the shown position; with nothing loaded yet, the subtitle goes out with the
        // next load.
        scope.launch { load(route, atMs) }
        return true
    }

    /**
     * id is the value used in activeTrackIds and in the track menu.
     */
    internal class Sub(val id: Int, val label: String, val language: String?, val url: String)

    /**
     * These settings do nothing while casting.
     */
    override fun setScale(scale: VideoScale) = Unit

    override fun setDownmix(stereo: Boolean) = Unit

    override fun setVolumeBoost(on: Boolean) = Unit

    override fun setSubtitleStyle(style: SubtitleStyle) = Unit

    override fun setSubtitleDelay(ms: Long) = Unit

    override fun setAudioDelay(ms: Long) = Unit

    /**
     * No frame is available from the receiver, so this always reports failure.
     */
    override suspend fun screenshot(file: File, withSubtitles: Boolean): Boolean = false

    override fun setAbLoop(loop: AbLoop?) = Unit

    /**
     * Adds receiver, video, chosen-audio and route entries only where each is known; an HLS route
     * is shown by a fixed label.
     */
    override fun details(): List<Pair<String, String>> = buildList {
        add(L.castCastingTo(receiver.name) to receiver.model)
        probe?.video?.let { add("Video" to "${it.codec} ${it.width}x${it.height}") }
        probe?.audio?.find { it.number == audio }?.let { add("Audio" to "${it.codec} ${it.channels}ch") }
        route?.let { add("Route" to if (it is CastRoute.Hls) "HLS (application/x-mpegurl)" else it.toString()) }
    }

    val positionMs: Long
        get() = _state.value.positionMs

    override fun close() {
        // The watcher is cancelled before the receiver is stopped, so the stop's status is not
        // processed. Each shutdown step is wrapped so one failure does not skip the others.
        watcher?.cancel()
        runCatching { receiver.stopMedia() }
        scope.cancel()
        runCatching { server?.stop() }
        server = null
        closeData()
    }

    /** 不通知接收端，只停掉本地的协程和服务器。 */
    fun abandon() {
        // The same as close without stopMedia, so the receiver keeps whatever it is playing.
        watcher?.cancel()
        scope.cancel()
        runCatching { server?.stop() }
        server = null
        closeData()
    }

    internal fun closeData() {
        // A failing close is ignored. Clearing published makes seekTo do nothing and publishState
        // report Starting.
        runCatching { data?.close() }
        data = null
        source = null
        published = null
    }

    internal fun sameLanguage(a: String?, b: String?): Boolean {
        // A blank or missing code never matches.
        if (a.isNullOrBlank() || b.isNullOrBlank()) return false
        if (a.equals(b, ignoreCase = true)) return true
        // 按 ISO 639-2 代码比较，不同写法的同一语言也算相同。
        return runCatching {
            // Example: en and eng both give eng, so they match. Codes with no three-letter form
            // throw and count as different.
            Locale.forLanguageTag(a).isO3Language == Locale.forLanguageTag(b).isO3Language
        }.getOrDefault(false)
    }

    /**
     * Side-loaded ids start at 1000 and HLS text ids at 2000, so the two ranges stay apart while
     * there are fewer than 1000 side-loaded subtitles.
     */
    private companion object {
        const val TAG = "CastEngine"

        /** 状态轮询间隔。 */
        const val TICK_MS = 250L

        /** 加载后这段时间内失败，才换下一条方案。 */
        const val EARLY_FAILURE_MS = 20_000L

        /** 外挂字幕轨的起始编号。 */
        const val SUB_BASE = 1000

        /** HLS 字幕 rendition 的起始编号。 */
        const val TEXT_BASE = 2000
    }
}
