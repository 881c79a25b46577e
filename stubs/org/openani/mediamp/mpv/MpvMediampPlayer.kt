// Stand-in for mediamp's org.openani.mediamp.mpv.MpvMediampPlayer, the libmpv renderer (mediamp is
// not served and there is no libmpv here). It draws nothing on screen. It opens the media through
// the input it is given, takes the length (and picture size) from an MP4 'moov' box, and keeps the
// clock: the position advances while playing, but only as far as the bytes read so far reach, so a
// stream that does not deliver leaves it buffering. Properties and commands use mpv's names; it acts
// on speed, ab-loop-a/b, aid, sid, seek, frame-step, frame-back-step, sub-add and screenshot-to-file.
// Where `ffprobe` is on the PATH, it also reports what ffprobe reads of the media (read over a
// loopback HTTP server that answers byte ranges, so ffprobe seeks as mpv would): the streams as
// mpv's track-list, the chapters as its chapter-list, and the length and picture size a container
// other than MP4 gives. Without ffprobe there are no chapters and one audio track.
package org.openani.mediamp.mpv

import java.awt.Color
import java.awt.Font
import java.awt.GradientPaint
import java.awt.image.BufferedImage
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import org.openani.mediamp.PlaybackEvent
import org.openani.mediamp.PlaybackException
import org.openani.mediamp.PlayerState
import org.openani.mediamp.io.SeekableInput
import org.openani.mediamp.metadata.MediaProperties
import org.openani.mediamp.source.MediaData
import org.openani.mediamp.source.SeekableInputMediaData
import org.openani.mediamp.source.UriMediaData

class MpvMediampPlayer {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val _state = MutableStateFlow(PlayerState())
    val state: StateFlow<PlayerState> = _state
    private val _events = MutableSharedFlow<PlaybackEvent>(extraBufferCapacity = 64)
    val events: Flow<PlaybackEvent> = _events
    private val _properties = MutableStateFlow<MediaProperties?>(null)
    val mediaProperties: StateFlow<MediaProperties?> = _properties
    private val _position = MutableStateFlow(0L)
    val currentPositionMillis: StateFlow<Long> = _position

    private val props = ConcurrentHashMap<String, String>()
    private val subs = CopyOnWriteArrayList<String>()
    private var data: MediaData? = null
    @Volatile private var size = 0L
    @Volatile private var durationMs = 0L
    /** End of the bytes read since the last seek. */
    @Volatile private var readTo = 0L
    private var clock: Job? = null
    private var reader: Job? = null
    @Volatile private var input: SeekableInput? = null
    /** What ffprobe read of the media; null without ffprobe or when it could not read it. */
    @Volatile private var probed: JSONObject? = null

    /** Opens [data] paused at 0; throws a [PlaybackException] when it cannot be read. */
    suspend fun setMediaData(data: MediaData) {
        stopPlayback()
        this.data = data
        subs.clear()
        val info = try {
            withContext(Dispatchers.IO) { open(data).use { size = it.size; readInfo(it) } }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw PlaybackException(LOADING_FAILED, "mpv_error=$LOADING_FAILED ${e.message}")
        }
        if (size <= 0) throw PlaybackException(UNKNOWN_FORMAT, "mpv_error=$UNKNOWN_FORMAT empty media")
        probed = withContext(Dispatchers.IO) { probe(data) }
        val video = streams("video").firstOrNull()
        val probedMs = probed?.optJSONObject("format")?.optString("duration")?.toDoubleOrNull()?.let { (it * 1000).toLong() }
        // Without a length in the container, a 2 Mbit/s stream is assumed.
        durationMs = info[0]?.takeIf { it > 0 } ?: probedMs?.takeIf { it > 0 } ?: (size / 250).coerceAtLeast(1)
        _properties.value = MediaProperties(durationMs, info[1]?.toInt() ?: video?.optInt("width"), info[2]?.toInt() ?: video?.optInt("height"))
        _position.value = 0
        startReader(0, announce = false)
        clock = scope.launch { tick() }
    }

    fun play() {
        if (data == null) return
        if (_position.value >= durationMs) seekTo(0)
        _state.value = _state.value.copy(playWhenReady = true)
    }

    fun pause() {
        _state.value = _state.value.copy(playWhenReady = false)
    }

    fun seekTo(positionMs: Long) {
        if (data == null) return
        val target = positionMs.coerceIn(0, durationMs)
        _position.value = target
        startReader(target, announce = true)
    }

    fun stopPlayback() {
        clock?.cancel()
        reader?.cancel()
        input?.let { runCatching { it.close() } }
        input = null
        data = null
        _state.value = PlayerState()
    }

    fun close() {
        stopPlayback()
        scope.cancel()
    }

    fun setProperty(name: String, value: String) {
        props[name] = value
    }

    fun getProperty(name: String): String? = when (name) {
        "track-list" -> trackList()
        "chapter-list" -> JSONArray(probedList("chapters").map { c ->
            JSONObject().put("title", c.optJSONObject("tags")?.optString("title").orEmpty()).put("time", c.optString("start_time").toDoubleOrNull() ?: 0.0)
        }).toString()
        // Seconds of media the bytes read so far cover.
        "demuxer-cache-time" -> if (size > 0) (readTo.toDouble() / size * durationMs / 1000).toString() else null
        else -> props[name]
    }

    /** Runs an mpv command; false when it failed or is unknown. */
    fun command(vararg args: String): Boolean = when (args.firstOrNull()) {
        "seek" -> args.getOrNull(1)?.toDoubleOrNull()?.let { seekTo((it * 1000).toLong()); true } ?: false
        "frame-step", "frame-back-step" -> {
            pause()
            seekTo(_position.value + if (args[0] == "frame-step") FRAME_MS else -FRAME_MS)
            true
        }
        "sub-add" -> File(args.getOrElse(1) { "" }).takeIf { it.isFile }?.let {
            subs += it.path
            props["sid"] = (streams("subtitle").size + subs.size).toString()
            true
        } ?: false
        "screenshot-to-file" -> args.getOrNull(1)?.let { shot(File(it)) } ?: false
        else -> false
    }

    private suspend fun open(data: MediaData): SeekableInput = when (data) {
        is SeekableInputMediaData -> data.createInput()
        is UriMediaData -> FileInput(if (data.uri.startsWith("file:")) File(URI(data.uri)) else File(data.uri))
        else -> throw IOException("Unknown media")
    }

    private fun offsetFor(positionMs: Long): Long =
        if (durationMs <= 0) 0 else (size.toDouble() * positionMs.coerceIn(0, durationMs) / durationMs).toLong()

    /** Reads ahead of the clock from [fromMs] on a fresh input; a seek lands once the first bytes arrive. */
    private fun startReader(fromMs: Long, announce: Boolean) {
        reader?.cancel()
        // Closing the old input releases a read that is still waiting for its bytes.
        input?.let { runCatching { it.close() } }
        val from = offsetFor(fromMs)
        readTo = from
        val media = data ?: return
        reader = scope.launch {
            try {
                val input = open(media).also { input = it }
                input.seekTo(from)
                val buffer = ByteArray(CHUNK)
                var landed = !announce
                while (isActive) {
                    val want = minOf(size, offsetFor(_position.value + AHEAD_MS))
                    if (readTo >= want && landed) {
                        delay(TICK_MS)
                        continue
                    }
                    val n = if (readTo >= size) -1 else input.read(buffer, 0, CHUNK)
                    if (n > 0) readTo += n
                    if (!landed) {
                        landed = true
                        _events.tryEmit(PlaybackEvent.SeekCompleted(fromMs))
                    }
                    if (n < 0) break
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A read cut short by a seek or stop is not a failure.
                if (isActive) fail(PlaybackException(LOADING_FAILED, "mpv_error=$LOADING_FAILED ${e.message}"))
            }
        }
    }

    private suspend fun tick() {
        var last = System.nanoTime()
        while (true) {
            delay(TICK_MS)
            val now = System.nanoTime()
            val elapsed = (now - last) / 1_000_000
            last = now
            val state = _state.value
            if (!state.playWhenReady) continue
            val speed = props["speed"]?.toDoubleOrNull() ?: 1.0
            val next = _position.value + (elapsed * speed).toLong()
            val a = props["ab-loop-a"]?.toDoubleOrNull()
            val b = props["ab-loop-b"]?.toDoubleOrNull()
            if (a != null && b != null && next >= b * 1000) {
                seekTo((a * 1000).toLong())
                continue
            }
            if (next >= durationMs) {
                _position.value = durationMs
                _state.value = PlayerState()
                _events.tryEmit(PlaybackEvent.MediaEnded)
                continue
            }
            // The clock only runs over bytes that have been read.
            val ready = readTo >= offsetFor(next)
            if (state.isBuffering == ready) _state.value = state.copy(isBuffering = !ready)
            if (ready) _position.value = next
        }
    }

    private fun fail(error: PlaybackException) {
        clock?.cancel()
        _state.value = PlayerState()
        _events.tryEmit(PlaybackEvent.ErrorOccurred(error))
    }

    /** Writes a frame: it needs the bytes at the position, so an input that lacks them fails it. */
    private fun shot(file: File): Boolean {
        val media = data ?: return false
        val text = clockText(_position.value)
        runCatching {
            kotlinx.coroutines.runBlocking { open(media) }.use {
                it.seekTo(offsetFor(_position.value))
                if (it.read(ByteArray(4096), 0, 4096) <= 0) return false
            }
        }.onFailure { return false }
        val props = _properties.value
        val w = props?.videoWidth?.takeIf { it > 0 } ?: 640
        val h = props?.videoHeight?.takeIf { it > 0 } ?: 360
        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.paint = GradientPaint(0f, 0f, Color(20, 30, 60), w.toFloat(), h.toFloat(), Color(90, 40, 70))
        g.fillRect(0, 0, w, h)
        g.color = Color.WHITE
        g.font = Font(Font.SANS_SERIF, Font.BOLD, h / 8)
        g.drawString(text, w / 10, h / 2)
        g.dispose()
        return runCatching { ImageIO.write(image, file.extension.ifEmpty { "png" }, file) }.getOrDefault(false)
    }

    private fun trackList(): String {
        val tracks = JSONArray()
        val props = _properties.value ?: return tracks.toString()
        if (props.videoWidth != null) {
            tracks.put(JSONObject(mapOf("id" to 1, "type" to "video", "codec" to "h264", "selected" to true,
                "demux-w" to props.videoWidth, "demux-h" to props.videoHeight)))
        }
        // mpv numbers the tracks of each type from 1; "aid" starts on the first.
        val aid = this.props["aid"]
        streams("audio").ifEmpty { listOf(JSONObject(ONE_AUDIO)) }.forEachIndexed { i, s ->
            tracks.put(track(i + 1, "audio", s, aid != "no" && i + 1 == (aid?.toIntOrNull() ?: 1)))
        }
        val embedded = streams("subtitle")
        embedded.forEachIndexed { i, s -> tracks.put(track(i + 1, "sub", s, this.props["sid"] == "${i + 1}")) }
        subs.forEachIndexed { i, path ->
            val id = embedded.size + i + 1
            tracks.put(JSONObject(mapOf("id" to id, "type" to "sub", "title" to File(path).name, "external" to true,
                "selected" to (this.props["sid"] == "$id"))))
        }
        return tracks.toString()
    }

    /** An ffprobe stream as an mpv track. */
    private fun track(id: Int, type: String, s: JSONObject, selected: Boolean): JSONObject {
        val tags = s.optJSONObject("tags")
        return JSONObject(mapOf("id" to id, "type" to type, "codec" to s.optString("codec_name"), "lang" to tags?.optString("language"),
            "title" to tags?.optString("title"), "demux-channel-count" to s.optInt("channels"), "selected" to selected,
            "default" to (s.optJSONObject("disposition")?.optInt("default") == 1),
            "forced" to (s.optJSONObject("disposition")?.optInt("forced") == 1)))
    }

    private fun probedList(key: String): List<JSONObject> =
        probed?.optJSONArray(key)?.let { a -> (0 until a.length()).map(a::getJSONObject) }.orEmpty()

    private fun streams(type: String) = probedList("streams").filter { it.optString("codec_type") == type }

    /** ffprobe's streams, chapters and format of [data], read over loopback HTTP; null without ffprobe. */
    private fun probe(data: MediaData): JSONObject? {
        val out = File.createTempFile("mpv-probe", ".json")
        val pool = Executors.newCachedThreadPool()
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        val lock = Any()
        var last: SeekableInput? = null
        server.executor = pool
        server.createContext("/") { ex ->
            // An input is asked for only once the one before is closed; closing it also ends its reply.
            val input = synchronized(lock) { last?.let { runCatching { it.close() } }; runBlocking { open(data) }.also { last = it } }
            runCatching { input.use { serve(it, ex) } }
            ex.close()
        }
        return try {
            server.start()
            val process = ProcessBuilder("ffprobe", "-v", "quiet", "-print_format", "json", "-show_streams", "-show_chapters",
                "-show_format", "http://127.0.0.1:${server.address.port}/media").redirectOutput(out).start()
            if (!process.waitFor(PROBE_S, TimeUnit.SECONDS)) process.destroyForcibly()
            runCatching { JSONObject(out.readText()) }.getOrNull()
        } catch (e: IOException) {
            null
        } finally {
            server.stop(0)
            synchronized(lock) { last?.let { runCatching { it.close() } } }
            pool.shutdownNow()
            out.delete()
        }
    }

    /** Answers one ranged request from [input]: from the asked offset to the end. */
    private fun serve(input: SeekableInput, ex: HttpExchange) {
        val from = ex.requestHeaders.getFirst("Range")?.let { RANGE.find(it) }?.groupValues?.get(1)?.toLong() ?: 0L
        ex.responseHeaders.add("Accept-Ranges", "bytes")
        ex.responseHeaders.add("Content-Range", "bytes $from-${input.size - 1}/${input.size}")
        ex.sendResponseHeaders(if (from > 0) 206 else 200, (input.size - from).takeIf { it > 0 } ?: -1)
        input.seekTo(from)
        val buffer = ByteArray(CHUNK)
        ex.responseBody.use { body ->
            while (true) {
                val n = input.read(buffer, 0, CHUNK)
                if (n <= 0) break
                body.write(buffer, 0, n)
            }
        }
    }

    /** A local file as an input, for [UriMediaData]. */
    private class FileInput(file: File) : SeekableInput {
        private val raf = java.io.RandomAccessFile(file, "r")
        override val position: Long get() = raf.filePointer
        override val size: Long = raf.length()
        override val bytesRemaining: Long get() = size - position
        override fun seekTo(position: Long) = raf.seek(position)
        override fun read(buffer: ByteArray, offset: Int, length: Int): Int = raf.read(buffer, offset, length)
        override fun close() = raf.close()
    }

    companion object {
        private const val LOADING_FAILED = -13
        private const val UNKNOWN_FORMAT = -17
        private const val TICK_MS = 50L
        private const val AHEAD_MS = 10_000L
        private const val FRAME_MS = 40L
        private const val CHUNK = 64 * 1024
        private const val MAX_MOOV = 16L shl 20
        private const val PROBE_S = 20L
        private val RANGE = Regex("""bytes=(\d+)-""")
        /** The one audio track reported without ffprobe. */
        private const val ONE_AUDIO = """{"codec_name":"aac","channels":2,"disposition":{"default":1}}"""

        /** Nothing to unpack: there is no libmpv behind this stand-in. */
        @Suppress("UNUSED_PARAMETER")
        fun prepareLibraries(dir: String) = Unit

        private fun clockText(ms: Long): String {
            val s = ms / 1000
            return "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60)
        }

        /** Walks the top-level MP4 boxes to 'moov'; returns [durationMs, width, height], nulls when unknown. */
        private fun readInfo(input: SeekableInput): Array<Long?> {
            val none = arrayOf<Long?>(null, null, null)
            val head = ByteArray(16)
            var at = 0L
            while (at + 8 <= input.size) {
                input.seekTo(at)
                if (!readFully(input, head, 0, 8)) return none
                var boxSize = u32(head, 0)
                var headLen = 8
                if (boxSize == 1L && readFully(input, head, 8, 8)) {
                    boxSize = u32(head, 8) shl 32 or u32(head, 12)
                    headLen = 16
                } else if (boxSize == 0L) {
                    boxSize = input.size - at
                }
                val type = String(head, 4, 4, Charsets.ISO_8859_1)
                if (boxSize < headLen || (at == 0L && type != "ftyp")) return none
                if (type == "moov") {
                    val body = ByteArray(minOf(boxSize - headLen, MAX_MOOV).toInt())
                    return if (readFully(input, body, 0, body.size)) moovInfo(body) else none
                }
                at += boxSize
            }
            return none
        }

        private fun moovInfo(b: ByteArray): Array<Long?> {
            val result = arrayOf<Long?>(null, null, null)
            find(b, "mvhd", 0).takeIf { it >= 0 }?.let { i ->
                val v1 = b[i + 4].toInt() == 1
                val scale = u32(b, i + if (v1) 24 else 16)
                val length = if (v1) u32(b, i + 28) shl 32 or u32(b, i + 32) else u32(b, i + 20)
                if (scale > 0) result[0] = length * 1000 / scale
            }
            var i = find(b, "tkhd", 0)
            while (i >= 0) {
                val base = i + if (b[i + 4].toInt() == 1) 40 else 28
                if (base + 60 <= b.size && u32(b, base + 52) > 0) {
                    result[1] = u32(b, base + 52) shr 16
                    result[2] = u32(b, base + 56) shr 16
                    break
                }
                i = find(b, "tkhd", i + 4)
            }
            return result
        }

        private fun find(b: ByteArray, type: String, from: Int): Int {
            val t = type.toByteArray(Charsets.ISO_8859_1)
            for (i in from..b.size - 40) if ((0..3).all { b[i + it] == t[it] }) return i
            return -1
        }

        private fun u32(b: ByteArray, i: Int): Long =
            (b[i].toLong() and 0xff shl 24) or (b[i + 1].toLong() and 0xff shl 16) or
                (b[i + 2].toLong() and 0xff shl 8) or (b[i + 3].toLong() and 0xff)

        private fun readFully(input: SeekableInput, b: ByteArray, off: Int, len: Int): Boolean {
            var done = 0
            while (done < len) {
                val n = input.read(b, off + done, len - done)
                if (n <= 0) return false
                done += n
            }
            return true
        }
    }
}
