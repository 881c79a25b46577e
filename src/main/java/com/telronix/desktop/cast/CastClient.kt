/*
 * Keeps one Cast channel to a device open and turns its status frames into observable state.
 * connect opens the socket, then a read coroutine and a heartbeat coroutine run on a private scope
 * until close cancels it. Every outgoing frame goes through send; request pairs a frame with its
 * reply by requestId through the pending map, which handle completes as readLoop decodes frames.
 * Receiver and media status frames update the volume, media, transport and session fields that the
 * public commands read, so commands do nothing or throw until connect has found the CC1AD845 app's
 * transport.
 */
package com.telronix.desktop.cast

import com.telronix.cast.RemoteTrack
import com.telronix.platform.JobFailures
import com.telronix.platform.Logger
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * One TLS channel to a Cast device's Default Media Receiver.
 *
 * Cast devices present self-signed certificates, so any certificate the
 * device presents is accepted.
 */
class CastClient(val device: CastDevice) {

    /**
     * SupervisorJob keeps one failed child, such as a fire-and-forget command, from cancelling the
     * read and heartbeat loops. close cancels the whole scope, and readLoop and heartbeat check
     * isActive to stop.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO + JobFailures.handler(TAG))

    /**
     * Starts at 1 because handle treats a requestId of 0 as no id. request and the fire-and-forget
     * commands share this counter, so their ids do not repeat.
     */
    private val requestIds = AtomicInteger(1)
    /**
     * Replies awaited by request, keyed by requestId. request removes its own entry, and close
     * fails all remaining entries at once.
     */
    private val pending = ConcurrentHashMap<Int, CompletableDeferred<JSONObject>>()

    /** A fresh random sender id for each client. */
    private val senderId = "sender-" + Integer.toHexString(SecureRandom().nextInt() and 0x7fff_ffff)

    /**
     * Set by connect only after the handshake succeeds. heartbeat and close close this socket to
     * end the blocking read in readLoop.
     */
    private var socket: SSLSocket? = null
    private var output: OutputStream? = null

    /** Nanoseconds, same clock as [RemoteMediaStatus.atNanos]. */
    @Volatile var lastHeard = System.nanoTime()
        private set

    /** Transport id of the running Default Media Receiver app, once known. */
    @Volatile var transportId: String? = null
        private set
    /**
     * Sent with LOAD and with the receiver STOP in stopReceiver. Like transportId, it becomes null
     * when the status gives a blank value.
     */
    @Volatile var appSessionId: String? = null
        private set

    /**
     * Replaced wholesale by absorbMedia on each MEDIA_STATUS. mediaCommand reads its
     * mediaSessionId.
     */
    private val _media = MutableStateFlow(RemoteMediaStatus())
    val media: StateFlow<RemoteMediaStatus> = _media.asStateFlow()

    /**
     * setVolume and setMuted update this before the device confirms. Any later RECEIVER_STATUS
     * that carries a volume overwrites it.
     */
    private val _volume = MutableStateFlow(RemoteVolume())
    val volume: StateFlow<RemoteVolume> = _volume.asStateFlow()

    /** The device stopped answering, or dropped the socket, or took our app away. */
    private val _lost = MutableStateFlow(false)
    /**
     * Only ever set to true in this class, so once a client is lost it stays lost.
     */
    val lost: StateFlow<Boolean> = _lost.asStateFlow()

    /**
     * A media error reported by the receiver (LOAD_FAILED, INVALID_REQUEST,
     * LOAD_CANCELLED, …), as the message type plus any reason. Kept separately
     * from [lost] because the channel itself is still up here.
     */
    private val _errors = MutableStateFlow<String?>(null)
    /**
     * Cleared only by load and set only by handle, so a later successful MEDIA_STATUS does not
     * clear it.
     */
    val errors: StateFlow<String?> = _errors.asStateFlow()

    /**
     * Open the TLS socket, start the read and heartbeat loops, and launch the
     * receiver app.
     */
    suspend fun connect() {
        // TrustTheDevice is the only trust manager given, so the handshake accepts whichever
        // certificate the device presents.
        val tls = SSLContext.getInstance("TLS").apply {
            init(null, arrayOf(TrustTheDevice), SecureRandom())
        }
        val s = tls.socketFactory.createSocket() as SSLSocket
        try {
            // The connect is bounded by CONNECT_TIMEOUT_MS (5 s). Any failure up to and including
            // the handshake closes the half-open socket and rethrows to the caller.
            s.connect(InetSocketAddress(device.address, device.port), CONNECT_TIMEOUT_MS)
            // Reads block with no timeout, so readLoop can wait indefinitely. heartbeat judges
            // liveness from lastHeard instead.
            s.soTimeout = 0
            s.startHandshake()
        } catch (e: Throwable) {
            runCatching { s.close() }
            throw e
        }
        socket = s
        output = s.getOutputStream()
        val input = s.getInputStream()

        // The read loop starts before the first frame is sent, because request can only complete
        // through handle in this loop.
        scope.launch { readLoop(input) }

        // Virtual connection to the device itself, under its well-known id.
        send(
            "receiver-0", "urn:x-cast:com.google.cast.tp.connection",
            JSONObject().put("type", "CONNECT").put("userAgent", "TelroNix"),
        )
        scope.launch { heartbeat() }

        // Suspends until the app's transport is known. If the receiver never starts, connect
        // itself throws IOException.
        launchReceiver()
    }

    private suspend fun launchReceiver() {
        // The reply is a RECEIVER_STATUS, so handle has already absorbed it once. Absorbing it
        // again here sets the same fields.
        val status = request("receiver-0", "urn:x-cast:com.google.cast.receiver", JSONObject().put("type", "GET_STATUS"))
        absorbReceiver(status)

        // Launches only when no transport is held or the first listed app is another one. For
        // example, a device already running CC1AD845 with a transport is reused without a LAUNCH.
        if (transportId == null || runningApp(status) != "CC1AD845") {
            // Cleared so that the wait below ends only on a transport reported in reply to, or
            // after, this LAUNCH.
            transportId = null
            val launched = request(
                "receiver-0",
                "urn:x-cast:com.google.cast.receiver",
                JSONObject().put("type", "LAUNCH").put("appId", "CC1AD845"),
                timeoutMs = LAUNCH_TIMEOUT_MS,
            )
            absorbReceiver(launched)
            // The LAUNCH reply may arrive before the app has a transport. This polls every 100 ms
            // for a later RECEIVER_STATUS to set it and gives up after 20 s.
            withTimeoutOrNull(LAUNCH_TIMEOUT_MS) { while (transportId == null) delay(100) }
        }

        val transport = transportId ?: throw IOException("The receiver did not start")

        // Virtual connection to the media app, and an immediate GET_STATUS.
        send(
            transport, "urn:x-cast:com.google.cast.tp.connection",
            JSONObject().put("type", "CONNECT").put("userAgent", "TelroNix"),
        )
        // A failure here is ignored. The MEDIA_STATUS reply reaches absorbMedia through handle,
        // which fills media and its mediaSessionId.
        runCatching { request(transport, "urn:x-cast:com.google.cast.media", JSONObject().put("type", "GET_STATUS")) }
    }

    /**
     * Reads only the first application in the list, whereas absorbReceiver searches all of them.
     */
    private fun runningApp(status: JSONObject) =
        status.optJSONObject("status")?.optJSONArray("applications")
            ?.optJSONObject(0)?.optString("appId")

    private fun absorbReceiver(message: JSONObject) {
        val status = message.optJSONObject("status") ?: return

        // Missing fields keep their current values, and a NaN level falls back too. fixed is
        // recomputed every time, so it is false whenever controlType is absent.
        status.optJSONObject("volume")?.let { v ->
            val current = _volume.value
            _volume.value = RemoteVolume(
                level = v.optDouble("level", current.level).takeUnless { it.isNaN() } ?: current.level,
                muted = v.optBoolean("muted", current.muted),
                fixed = v.optString("controlType") == "fixed",
            )
        }

        val apps = status.optJSONArray("applications")
        // apps!! is reached only when apps is non-null, because a null array gives a length of 0
        // and no element is built.
        val ours = List(apps?.length() ?: 0) { apps!!.getJSONObject(it) }
            .firstOrNull { it.optString("appId") == "CC1AD845" }
        // A status without an applications array changes nothing. One that lists apps without ours
        // ends the session only if a transport was held.
        if (ours != null) {
            // Overwritten on every status that lists our app, so a blank transportId clears it to
            // null.
            transportId = ours.optString("transportId").takeIf { it.isNotBlank() }
            appSessionId = ours.optString("sessionId").takeIf { it.isNotBlank() }
        } else if (transportId != null && apps != null) {
            // Our app is no longer running on the device: treat this as the
            // session ending.
            Logger.i(TAG, "Default Media Receiver gone from ${device.name}")
            transportId = null
            _lost.value = true
        }
    }

    // region Media commands

    /**
     * Load [media] and wait for the receiver's reply, which is returned as is.
     */
    suspend fun load(
        media: JSONObject,
        startMs: Long,
        autoplay: Boolean = true,
        activeTrackIds: List<Int> = emptyList(),
    ): JSONObject {
        // Throws instead of returning silently like the other media commands, because the caller
        // awaits a reply.
        val transport = transportId ?: throw IOException("Not connected")
        // A fresh LOAD starts from a clean slate, so an earlier failure does
        // not linger into the new session.
        _errors.value = null
        // Cast positions are in seconds: startMs 90500 becomes currentTime 90.5.
        val body = JSONObject()
            .put("type", "LOAD")
            .put("media", media)
            .put("autoplay", autoplay)
            .put("currentTime", startMs / 1000.0)
        // activeTrackIds is left out entirely when the list is empty.
        if (activeTrackIds.isNotEmpty()) body.put("activeTrackIds", JSONArray(activeTrackIds))
        appSessionId?.let { body.put("sessionId", it) }
        // The reply may be a MEDIA_STATUS or an error type such as LOAD_FAILED. Either one
        // completes this request, and an error is also published through errors.
        return request(transport, "urn:x-cast:com.google.cast.media", body, timeoutMs = LOAD_TIMEOUT_MS)
    }

    /**
     * These and the other media commands are fire-and-forget: the body is built now and sent on
     * the scope, and send failures are ignored.
     */
    fun play() = mediaCommand("PLAY")
    fun pause() = mediaCommand("PAUSE")
    fun stopMedia() = mediaCommand("STOP")

    fun seek(positionMs: Long) {
        mediaCommand("SEEK") { it.put("currentTime", positionMs / 1000.0) }
    }

    fun setRate(rate: Double) {
        mediaCommand("SET_PLAYBACK_RATE") { it.put("playbackRate", rate) }
    }

    fun setActiveTracks(ids: List<Long>) {
        mediaCommand("EDIT_TRACKS_INFO") { it.put("activeTrackIds", JSONArray(ids)) }
    }

    /**
     * The level is clamped to 0..1 both locally and on the wire, so 1.4 becomes 1.0. The local
     * value changes before the device answers.
     */
    fun setVolume(level: Double) {
        _volume.value = _volume.value.copy(level = level.coerceIn(0.0, 1.0))
        scope.launch {
            runCatching {
                send(
                    "receiver-0", "urn:x-cast:com.google.cast.receiver",
                    JSONObject()
                        .put("type", "SET_VOLUME")
                        .put("requestId", requestIds.getAndIncrement())
                        .put("volume", JSONObject().put("level", level.coerceIn(0.0, 1.0))),
                )
            }
        }
    }

    fun setMuted(muted: Boolean) {
        _volume.value = _volume.value.copy(muted = muted)
        scope.launch {
            runCatching {
                send(
                    "receiver-0", "urn:x-cast:com.google.cast.receiver",
                    JSONObject()
                        .put("type", "SET_VOLUME")
                        .put("requestId", requestIds.getAndIncrement())
                        .put("volume", JSONObject().put("muted", muted)),
                )
            }
        }
    }

    /**
     * Returns silently when there is no transport or no positive mediaSessionId, so commands
     * issued before a MEDIA_STATUS gives one are dropped.
     */
    private fun mediaCommand(type: String, fill: (JSONObject) -> Unit = {}) {
        val transport = transportId ?: return
        val session = _media.value.mediaSessionId
        if (session <= 0) return
        val body = JSONObject().put("type", type).put("mediaSessionId", session)
            .put("requestId", requestIds.getAndIncrement())
        // fill runs after the fixed fields are set, so it can add fields or overwrite type,
        // mediaSessionId or requestId.
        fill(body)
        // transport and body are captured now, so the send uses the transport held when the
        // command was issued.
        scope.launch { runCatching { send(transport, "urn:x-cast:com.google.cast.media", body) } }
    }

    // endregion

    fun stopReceiver() {
        // STOP is sent without waiting for a reply, and a send failure is ignored so that close
        // still runs.
        runCatching {
            appSessionId?.let {
                send(
                    "receiver-0", "urn:x-cast:com.google.cast.receiver",
                    JSONObject().put("type", "STOP").put("sessionId", it)
                        .put("requestId", requestIds.getAndIncrement()),
                )
            }
        }
        close()
    }

    fun close() {
        runCatching {
            // If a transport is held, a CLOSE goes out on the app's virtual connection before the
            // socket is closed.
            transportId?.let {
                send(it, "urn:x-cast:com.google.cast.tp.connection", JSONObject().put("type", "CLOSE"))
            }
        }
        runCatching { socket?.close() }
        socket = null
        // Fails every waiting request with IOException, so none of them suspends until its
        // timeout.
        pending.values.forEach { it.completeExceptionally(IOException("Closed")) }
        pending.clear()
        // Cancelling the scope stops heartbeat and makes readLoop's isActive checks false.
        scope.cancel()
    }

    // region Wire

    /** Send [body] and wait for the receiver's reply carrying the same requestId. */
    private suspend fun request(
        destination: String,
        namespace: String,
        body: JSONObject,
        timeoutMs: Long = REQUEST_TIMEOUT_MS,
    ): JSONObject {
        val id = requestIds.getAndIncrement()
        body.put("requestId", id)
        val reply = CompletableDeferred<JSONObject>()
        // Registered before sending, so a reply that arrives before await still finds its entry.
        pending[id] = reply
        try {
            send(destination, namespace, body)
            // A timeout throws IOException naming the message type, for example "LAUNCH timed
            // out". The finally removes the entry whether the reply came, the wait timed out or
            // send threw.
            return withTimeoutOrNull(timeoutMs) { reply.await() }
                ?: throw IOException("${body.optString("type")} timed out")
        } finally {
            pending.remove(id)
        }
    }

    /**
     * Synchronized so that frames written from different coroutines are not interleaved on the
     * stream.
     */
    @Synchronized
    private fun send(destination: String, namespace: String, body: JSONObject) {
        val out = output ?: throw IOException("Not connected")
        CastMessage.write(out, CastMessage(senderId, destination, namespace, body.toString()))
    }

    private fun readLoop(input: InputStream) {
        try {
            while (scope.isActive) {
                // A null frame ends the loop in the same way as an exception.
                val message = CastMessage.read(input) ?: break
                lastHeard = System.nanoTime()
                // lastHeard is refreshed before parsing, so any frame counts as the device
                // answering, even one whose payload is not JSON.
                val json = message.payload?.let { runCatching { JSONObject(it) }.getOrNull() } ?: continue
                handle(message, json)
            }
        } catch (e: Exception) {
            if (scope.isActive) Logger.i(TAG, "Channel to ${device.name} closed: ${e.message}")
        }
        // When the stream ends while the scope is still active, including after heartbeat closes
        // the socket, the client is marked lost.
        if (scope.isActive) _lost.value = true
    }

    private fun handle(message: CastMessage, json: JSONObject) {
        val type = json.optString("type")
        when (message.namespace) {
            "urn:x-cast:com.google.cast.tp.heartbeat" -> if (type == "PING") runCatching {
                // Answers the device's PING with a PONG to the source that pinged.
                send(message.sourceId, "urn:x-cast:com.google.cast.tp.heartbeat", JSONObject().put("type", "PONG"))
            }
            "urn:x-cast:com.google.cast.receiver" -> if (type == "RECEIVER_STATUS") absorbReceiver(json)
            "urn:x-cast:com.google.cast.media" -> when (type) {
                "MEDIA_STATUS" -> absorbMedia(json)
                // Replies meaning the media will not play: published through
                // [errors], and still handed to any waiting request below.
                "LOAD_FAILED", "LOAD_CANCELLED", "INVALID_REQUEST",
                "INVALID_PLAYER_STATE", "ERROR" ->
                    _errors.value = type + json.optString("reason").takeIf { it.isNotBlank() }?.let { " ($it)" }.orEmpty()
            }
            "urn:x-cast:com.google.cast.tp.connection" -> if (type == "CLOSE" && message.sourceId == transportId) {
                // Only a CLOSE from the app's own transport ends the session; a CLOSE from any
                // other source is ignored.
                transportId = null; _lost.value = true
            }
        }
        // Runs after the namespace handling, so the state is updated before a waiting request
        // resumes. A frame whose requestId is missing or 0 completes nothing.
        json.optInt("requestId", 0).takeIf { it != 0 }?.let { pending[it]?.complete(json) }
    }

    private fun absorbMedia(json: JSONObject) {
        val status = json.optJSONArray("status") ?: return
        // An empty status list means no media session. Only playerState becomes IDLE, atNanos is
        // refreshed, and the rest of the previous status is kept.
        if (status.length() == 0) {
            _media.value = _media.value.copy(playerState = "IDLE", atNanos = System.nanoTime())
            return
        }
        // Only the first media session in the list is read.
        val s = status.getJSONObject(0)
        val before = _media.value
        val media = s.optJSONObject("media")
        val active = s.optJSONArray("activeTrackIds")
        // Most fields fall back to the previous status when the message omits them.
        _media.value = RemoteMediaStatus(
            mediaSessionId = s.optInt("mediaSessionId", before.mediaSessionId),
            playerState = s.optString("playerState", before.playerState),
            idleReason = s.optString("idleReason").takeIf { it.isNotBlank() },
            currentTimeMs = (s.optDouble("currentTime", before.currentTimeMs / 1000.0) * 1000).toLong(),
            durationMs = media?.optDouble("duration", 0.0)?.takeIf { it > 0 && !it.isNaN() }
                ?.let { (it * 1000).toLong() } ?: before.durationMs,
            rate = s.optDouble("playbackRate", before.rate),
            activeTrackIds = active?.let { List(it.length()) { i -> it.getInt(i) } } ?: before.activeTrackIds,
            atNanos = System.nanoTime(),
            contentId = media?.optString("contentId")?.takeIf { it.isNotBlank() } ?: before.contentId,
            tracks = media?.let {
                // When media is present, its tracks replace the old list, which becomes empty if
                // there is no tracks array. idleReason also never falls back. A duration of 0 or a
                // missing one keeps the previous value, and currentTime 12.345 becomes 12345 ms.
                it.optJSONArray("tracks")?.let { a -> tracksOf(a) } ?: emptyList()
            } ?: before.tracks,
            supportedCommands = s.optLong("supportedMediaCommands", before.supportedCommands),
        )
    }

    /**
     * Null entries are skipped. Any type other than AUDIO or VIDEO, including a missing one,
     * becomes Text, and a missing trackId reads as 0.
     */
    private fun tracksOf(a: JSONArray) = List(a.length()) { i -> a.optJSONObject(i) }.mapNotNull { t ->
        t ?: return@mapNotNull null
        RemoteTrack(
            trackId = t.optLong("trackId"),
            type = when (t.optString("type")) {
                "AUDIO" -> RemoteTrack.Type.Audio
                "VIDEO" -> RemoteTrack.Type.Video
                else -> RemoteTrack.Type.Text
            },
            name = t.optString("name").takeIf { it.isNotBlank() },
            language = t.optString("language").takeIf { it.isNotBlank() },
            trackContentId = t.optString("trackContentId").takeIf { it.isNotBlank() },
        )
    }

    /**
     * Pings every HEARTBEAT_MS. A failed send marks the client lost, but the loop keeps running
     * until the silence check returns.
     */
    private suspend fun heartbeat() {
        while (scope.isActive) {
            delay(HEARTBEAT_MS)
            runCatching { send("receiver-0", "urn:x-cast:com.google.cast.tp.heartbeat", JSONObject().put("type", "PING")) }
                .onFailure { _lost.value = true }
            // Silence is checked only once per tick. For example, if the last frame came just
            // before a tick, the checks 5, 10 and 15 s later pass and the one at 20 s fails.
            if ((System.nanoTime() - lastHeard) / 1_000_000 > LOST_AFTER_MS) {
                Logger.i(TAG, "${device.name} stopped answering")
                _lost.value = true
                // Closing the socket unblocks the read readLoop is waiting in.
                runCatching { socket?.close() }
                return
            }
        }
    }

    // endregion

    /** Accepts every certificate the device presents. */
    private object TrustTheDevice : X509TrustManager {
        override fun checkClientTrusted(chain: Array<X509Certificate>?, authType: String?) = Unit
        override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String?) = Unit
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    companion object {
        private const val TAG = "CastClient"
        private const val CONNECT_TIMEOUT_MS = 5_000
        private const val REQUEST_TIMEOUT_MS = 8_000L

        /** Launching the receiver app takes longer than a plain request. */
        private const val LAUNCH_TIMEOUT_MS = 20_000L

        /** Bounds a LOAD so an unanswered one fails instead of waiting forever. */
        private const val LOAD_TIMEOUT_MS = 30_000L
        /**
         * Five-second ticks make the 16 s limit span just over three ping intervals.
         */
        private const val HEARTBEAT_MS = 5_000L
        const val LOST_AFTER_MS = 16_000L
    }
}
