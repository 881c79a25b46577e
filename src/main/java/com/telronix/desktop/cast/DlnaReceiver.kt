/*
 * Adapts a DLNA renderer to the Receiver interface. `connect` probes the device, then reads its
 * sink capabilities and volume. `load` sends the item with DIDL metadata and, once it is accepted,
 * starts polling, which `absorb` maps into the `media` flow. Transport commands run
 * fire-and-forget on an IO scope, and volume and mute change local state before the device is
 * told. `sink` stays `SinkCaps.SAFE` until `connect` succeeds, and `close` ends all queued work by
 * cancelling the scope.
 */
package com.telronix.desktop.cast

import com.telronix.cast.CastPlan
import com.telronix.cast.IdleReason
import com.telronix.cast.ReceiverCaps
import com.telronix.cast.ReceiverMedia
import com.telronix.cast.ReceiverState
import com.telronix.cast.dlna.Didl
import com.telronix.cast.dlna.DlnaDevice
import com.telronix.cast.dlna.DlnaFeatures
import com.telronix.cast.dlna.DlnaLoad
import com.telronix.cast.dlna.DlnaRenderer
import com.telronix.cast.dlna.LoadRefusal
import com.telronix.cast.dlna.SeekOutcome
import com.telronix.cast.dlna.SinkCaps
import com.telronix.cast.dlna.SoapClient
import com.telronix.cast.dlna.SoapTransport
import com.telronix.cast.dlna.forDlna
import com.telronix.i18n.L
import com.telronix.platform.JobFailures
import com.telronix.platform.Logger
import java.io.IOException
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * A DLNA renderer behind the [Receiver] contract.
 *
 * Position is polled from the [DlnaRenderer] and folded into the shared state.
 *
 * Commands go out on a scope rather than the caller's thread.
 */
class DlnaReceiver(
    override val target: CastTarget,
    private val device: DlnaDevice,
    soap: SoapTransport = SoapClient(),
) : Receiver {

    private val renderer = DlnaRenderer(device, soap)
    /**
     * The SupervisorJob keeps one failed command from cancelling the other launched commands, and
     * the handler receives anything not caught inside a job.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + JobFailures.handler("DlnaReceiver"))

    /** Taken from the renderer once it answers; [SinkCaps.SAFE] until then. */
    @Volatile
    private var sink: SinkCaps = SinkCaps.SAFE

    /**
     * This is true only for the device's own address, so no other host is accepted as a client.
     */
    override val allowedClient: (InetAddress) -> Boolean = { it == device.address }

    override fun adapt(plan: CastPlan): CastPlan = plan.forDlna()

    override val caps: ReceiverCaps get() = sink.caps
    override val canSeek: Boolean get() = renderer.canSeek
    /**
     * This is 30 * 60_000 = 1,800,000 ms, which is 30 minutes.
     */
    override val idleLimitMs: Long? = IDLE_LIMIT_MS

    private val _media = MutableStateFlow(RemoteMediaStatus())
    override val media: StateFlow<RemoteMediaStatus> = _media.asStateFlow()

    /**
     * Starts fixed when the renderer reports no volume control; a successful volume read in
     * `connect` clears it.
     */
    private val _volume = MutableStateFlow(RemoteVolume(fixed = !renderer.hasVolume))
    override val volume: StateFlow<RemoteVolume> = _volume.asStateFlow()

    /**
     * Reads `refusal`, which each `load` clears and only a mapped `Refused` result sets.
     */
    override val lastError: String? get() = refusal

    @Volatile
    private var refusal: String? = null
    private val _lost = MutableStateFlow(false)
    override val lost: StateFlow<Boolean> = _lost.asStateFlow()

    @Volatile
    private var features: DlnaFeatures = DlnaFeatures()

    /** The URL of the last loaded item. */
    @Volatile
    private var currentUrl: String? = null

    override suspend fun connect() {
        withContext(Dispatchers.IO) {
            // Ask once first: a device that does not answer fails the connect.
            if (renderer.pollOnce() == null) {
                // A null first poll aborts `connect` before `sink` or volume are touched.
                throw IOException("${device.name} did not answer")
            }
            sink = renderer.sinkCaps()
            // Volume is reported as 0 to 100 and scaled to 0.0 to 1.0, e.g. 40 becomes 0.4; a
            // successful read also clears fixed.
            renderer.volume()?.let { level ->
                _volume.value = RemoteVolume(level = level / 100.0, fixed = false)
            }
        }
    }

    override suspend fun load(request: ReceiverLoad): ReceiverAnswer = withContext(Dispatchers.IO) {
        // The second and third arguments are always opposites, both taken from `request.seekable`.
        features = DlnaFeatures(null, request.seekable, !request.seekable)
        val metadata = Didl.item(request.title, request.url, request.mime, features,
            durationMs = request.durationMs.takeIf { it > 0 })
        // Cleared before sending so a refusal from an earlier load does not outlive this one.
        refusal = null
        when (val result = renderer.load(request.url, metadata, request.startMs, request.durationMs, request.autoplay)) {
            DlnaLoad.Loaded -> {
                // Shows LOADING at once, stamped with `System.nanoTime()`, until the first poll
                // replaces it.
                _media.value = RemoteMediaStatus(
                    playerState = "LOADING",
                    durationMs = request.durationMs,
                    contentId = request.url,
                    atNanos = System.nanoTime(),
                )
                currentUrl = request.url
                // Each poll result goes to `absorb`, and the failure callback raises `lost`.
                renderer.startPolling(::absorb) { _lost.value = true }
                ReceiverAnswer.Loaded
            }
            is DlnaLoad.Refused -> {
                Logger.w(TAG, "Refused ${result.code} ${result.text}")
                // `Other` maps to null, so the answer carries no message and `lastError` stays
                // null.
                val why = when (result.reason) {
                    LoadRefusal.BadType -> L.castRefusedType
                    LoadRefusal.NotFound -> L.castRefusedOpen
                    LoadRefusal.Busy -> L.castRefusedBusy
                    LoadRefusal.Other -> null
                }
                refusal = why
                ReceiverAnswer.Refused(why)
            }
            is DlnaLoad.Failed -> {
                Logger.w(TAG, "Load failed: ${result.message}")
                // A transport failure leaves `refusal` null, so `lastError` reports nothing for
                // it.
                ReceiverAnswer.Refused()
            }
        }
    }

    /** Fold a poll into the shared state. */
    private fun absorb(m: ReceiverMedia) {
        _media.value = RemoteMediaStatus(
            playerState = when (m.state) {
                ReceiverState.Playing -> "PLAYING"
                ReceiverState.Paused -> "PAUSED"
                ReceiverState.Buffering -> "BUFFERING"
                ReceiverState.Loading -> "LOADING"
                ReceiverState.Idle -> "IDLE"
            },
            idleReason = when (m.idleReason) {
                IdleReason.Finished -> "FINISHED"
                IdleReason.Cancelled -> "CANCELLED"
                IdleReason.Interrupted -> "INTERRUPTED"
                IdleReason.Error -> "ERROR"
                null -> null
            },
            currentTimeMs = m.positionMs,
            durationMs = renderer.durationMs,
            rate = m.rate,
            atNanos = m.atMs * 1_000_000,
            contentId = currentUrl,
        )
    }

    /**
     * Runs the block on `scope` and returns at once; any Throwable is logged there, so callers
     * never see command failures.
     */
    private fun async(block: () -> Unit) {
        scope.launch {
            try {
                block()
            } catch (e: Throwable) {
                Logger.w(TAG, "Call failed", e)
            }
        }
    }

    override fun play() = async {
        val result = renderer.play()
        // Any result other than `Loaded` is only logged; the state is left to the next poll.
        if (result !is DlnaLoad.Loaded) Logger.w(TAG, "Play: $result")
    }

    override fun pause() = async { renderer.pause() }

    override fun stopMedia() = async { renderer.stop() }

    override fun seek(positionMs: Long) = async {
        val outcome = renderer.seek(positionMs)
        if (outcome != SeekOutcome.Done) Logger.w(TAG, "Seek: $outcome")
    }

    // No-op for a DLNA renderer.
    override fun setRate(rate: Double) = Unit

    // No-op for a DLNA renderer.
    override fun setActiveTracks(ids: List<Long>) = Unit

    override fun setVolume(level: Double) {
        // Out-of-range input is clamped, e.g. 1.3 becomes 1.0 and -0.2 becomes 0.0.
        val l = level.coerceIn(0.0, 1.0)
        // The local level changes before the device confirms it and is not rolled back if the call
        // fails.
        _volume.value = _volume.value.copy(level = l)
        // Scaled to 0 to 100 and truncated, e.g. 0.456 becomes 45.
        async { renderer.setVolume((l * 100).toInt()) }
    }

    override fun setMuted(muted: Boolean) {
        _volume.value = _volume.value.copy(muted = muted)
        async { renderer.setMuted(muted) }
    }

    override fun stopReceiver() {
        // A separate thread is used because `close` cancels `scope`. `runCatching` makes sure a
        // failing stop still reaches `close`.
        val thread = Thread({
            runCatching { renderer.stop() }
            close()
        }, "dlna-stop")
        // As a daemon, this thread does not keep the JVM alive.
        thread.isDaemon = true
        thread.start()
    }

    override fun close() {
        renderer.close()
        // Once the scope is cancelled, later `async` commands are cancelled before their blocks
        // run.
        scope.cancel()
    }

    private companion object {
        const val TAG = "DlnaReceiver"
        const val IDLE_LIMIT_MS = 30 * 60_000L
    }
}
