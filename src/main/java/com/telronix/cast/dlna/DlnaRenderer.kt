package com.telronix.cast.dlna

import com.telronix.cast.IdleReason
import com.telronix.cast.ReceiverMedia
import com.telronix.cast.ReceiverState
import java.io.IOException

/** Why a renderer refused a URL, from its UPnP error code. */
enum class LoadRefusal { BadType, NotFound, Busy, Other }

/** The outcome of handing a renderer a URL, or of asking it to play. */
sealed interface DlnaLoad {
    data object Loaded : DlnaLoad
    data class Refused(val code: Int, val text: String, val reason: LoadRefusal) : DlnaLoad
    data class Failed(val message: String) : DlnaLoad
}

enum class SeekOutcome { Done, Unsupported, Failed }

/**
 * Drives one DLNA media renderer over its AVTransport, RenderingControl and ConnectionManager
 * services. Renderers push nothing we could rely on, so the state is polled.
 */
class DlnaRenderer(private val device: DlnaDevice, private val soap: SoapTransport) {

    /** False once the renderer said it doesn't seek. */
    @Volatile var canSeek = true
        private set

    val hasVolume: Boolean get() = "RenderingControl" in device.description.services

    /** Length of the loaded item: as loaded, or as the renderer reports it. */
    @Volatile var durationMs = 0L
        private set

    @Volatile private var loadedAt = 0L
    @Volatile private var seenPlaying = false
    @Volatile private var stopAsked = false
    @Volatile private var lastPlayingMs = 0L
    @Volatile private var poller: Thread? = null

    private fun call(service: String, action: String, vararg args: Pair<String, String>): Map<String, String> {
        val s = device.description.services[service] ?: throw IOException("${device.name} has no $service")
        return soap.call(s.controlUrl, s.type, action, listOf("InstanceID" to "0") + args)
    }

    /** One look at the renderer's state; null when it didn't answer. */
    fun pollOnce(): ReceiverMedia? = try {
        val info = call("AVTransport", "GetTransportInfo")
        val position = call("AVTransport", "GetPositionInfo")
        val at = System.nanoTime() / 1_000_000
        val positionMs = time(position["RelTime"]) ?: 0L
        time(position["TrackDuration"])?.takeIf { it > 0 }?.let { durationMs = it }
        val state = when (info["CurrentTransportState"]) {
            "PLAYING" -> ReceiverState.Playing
            "PAUSED_PLAYBACK", "PAUSED_RECORDING" -> ReceiverState.Paused
            "TRANSITIONING" -> ReceiverState.Buffering
            else -> ReceiverState.Idle
        }
        if (state == ReceiverState.Playing || state == ReceiverState.Paused) {
            seenPlaying = true
            lastPlayingMs = positionMs
        }
        val reason = if (state != ReceiverState.Idle) null else when {
            info["CurrentTransportStatus"] == "ERROR_OCCURRED" -> IdleReason.Error
            stopAsked -> IdleReason.Cancelled
            // Renderers stop at the end and often report position 0 by then.
            seenPlaying && durationMs > 0 && lastPlayingMs >= durationMs - END_MARGIN_MS -> IdleReason.Finished
            seenPlaying -> IdleReason.Interrupted
            at - loadedAt > START_LIMIT_MS -> IdleReason.Error
            else -> null
        }
        // Stopped but not started yet: still loading.
        val shown = if (state == ReceiverState.Idle && reason == null && loadedAt > 0) ReceiverState.Loading else state
        ReceiverMedia(shown, reason, positionMs, at, 1.0)
    } catch (_: IOException) {
        null
    }

    fun sinkCaps(): SinkCaps = try {
        SinkCaps.parse(call("ConnectionManager", "GetProtocolInfo")["Sink"].orEmpty())
    } catch (_: IOException) {
        SinkCaps.SAFE
    }

    /** The renderer's volume, 0 to 100. */
    fun volume(): Int? = try {
        call("RenderingControl", "GetVolume", "Channel" to "Master")["CurrentVolume"]?.toIntOrNull()
    } catch (_: IOException) {
        null
    }

    fun load(url: String, metadata: String, startMs: Long, durationMs: Long, autoplay: Boolean): DlnaLoad {
        this.durationMs = durationMs
        seenPlaying = false
        stopAsked = false
        lastPlayingMs = 0
        loadedAt = System.nanoTime() / 1_000_000
        // Some renderers refuse a new URI while they play the old one.
        runCatching { call("AVTransport", "Stop") }
        stopAsked = false
        val set = attempt { call("AVTransport", "SetAVTransportURI", "CurrentURI" to url, "CurrentURIMetaData" to metadata) }
        if (set != DlnaLoad.Loaded) return set
        // Renderers seek only once they have started.
        if (!autoplay && startMs <= 0) return set
        val played = play()
        if (played != DlnaLoad.Loaded) return played
        if (startMs > 0) seek(startMs)
        if (!autoplay) runCatching { pause() }
        return DlnaLoad.Loaded
    }

    fun play(): DlnaLoad {
        stopAsked = false
        return attempt { call("AVTransport", "Play", "Speed" to "1") }
    }

    fun pause() {
        call("AVTransport", "Pause")
    }

    fun stop() {
        stopAsked = true
        call("AVTransport", "Stop")
    }

    fun seek(positionMs: Long): SeekOutcome {
        if (!canSeek) return SeekOutcome.Unsupported
        val target = "%d:%02d:%02d".format(positionMs / 3_600_000, positionMs / 60_000 % 60, positionMs / 1000 % 60)
        return try {
            call("AVTransport", "Seek", "Unit" to "REL_TIME", "Target" to target)
            SeekOutcome.Done
        } catch (f: SoapFault) {
            // Invalid action, optional action not implemented, seek mode not supported.
            if (f.code in setOf(401, 602, 710)) {
                canSeek = false
                SeekOutcome.Unsupported
            } else {
                SeekOutcome.Failed
            }
        } catch (_: IOException) {
            SeekOutcome.Failed
        }
    }

    fun setVolume(level: Int) {
        call("RenderingControl", "SetVolume", "Channel" to "Master", "DesiredVolume" to level.coerceIn(0, 100).toString())
    }

    fun setMuted(muted: Boolean) {
        call("RenderingControl", "SetMute", "Channel" to "Master", "DesiredMute" to if (muted) "1" else "0")
    }

    /** Polls every second until [close]; [onLost] once the renderer missed [LOST_AFTER] polls in a row. */
    @Synchronized
    fun startPolling(onMedia: (ReceiverMedia) -> Unit, onLost: () -> Unit) {
        if (poller?.isAlive == true) return
        poller = Thread({
            var missed = 0
            while (poller === Thread.currentThread()) {
                val media = pollOnce()
                if (media != null) {
                    missed = 0
                    onMedia(media)
                } else if (++missed >= LOST_AFTER) {
                    onLost()
                    return@Thread
                }
                try { Thread.sleep(POLL_MS) } catch (_: InterruptedException) { return@Thread }
            }
        }, "dlna-poll").apply { isDaemon = true }
        // Started only once stored, as the loop runs while it is the current poller.
        poller?.start()
    }

    fun close() {
        poller?.interrupt()
        poller = null
    }

    private fun attempt(action: () -> Unit): DlnaLoad = try {
        action()
        DlnaLoad.Loaded
    } catch (f: SoapFault) {
        DlnaLoad.Refused(f.code, f.text, refusal(f.code))
    } catch (e: IOException) {
        DlnaLoad.Failed(e.message ?: e.toString())
    }

    companion object {
        private const val POLL_MS = 1_000L
        private const val LOST_AFTER = 5
        private const val END_MARGIN_MS = 3_000L

        /** A renderer that hasn't started this long after a load won't. */
        private const val START_LIMIT_MS = 20_000L

        internal fun refusal(code: Int) = when (code) {
            714 -> LoadRefusal.BadType
            716 -> LoadRefusal.NotFound
            705, 715 -> LoadRefusal.Busy
            else -> LoadRefusal.Other
        }

        /** `H:MM:SS[.fff]` to milliseconds; null for `NOT_IMPLEMENTED` and the like. */
        internal fun time(text: String?): Long? {
            val parts = text?.trim()?.split(':')?.takeIf { it.size == 3 } ?: return null
            val h = parts[0].toLongOrNull() ?: return null
            val m = parts[1].toLongOrNull() ?: return null
            val s = parts[2].toDoubleOrNull() ?: return null
            return (h * 3600 + m * 60) * 1000 + (s * 1000).toLong()
        }
    }
}
