package com.telronix.cast

import com.telronix.i18n.L
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FilterInputStream
import java.io.IOException
import java.io.InputStream
import java.net.InetAddress
import java.nio.file.Files
import java.security.SecureRandom
import java.util.Locale

/**
 * Puts a video on the [CastServer] the way a [CastRoute] says: the file as it is, or rewritten
 * on the way out by `ffmpeg` (the system property `telronix.ffmpeg`, else the one on the PATH).
 * Each response goes through [filter] for the headers the receiver kind wants. Subtitle files
 * are served as WebVTT, shifted with the stream when it starts part way in.
 */
class CastStreams(
    private val server: CastServer,
    private val filter: (CastResource) -> DlnaServing? = { null },
) {
    /**
     * A published stream. A stream that starts part way into the video ([offsetMs]) is not
     * [seekable]: moving elsewhere means publishing again.
     */
    class Published(
        val url: String,
        val mime: String,
        val durationMs: Long,
        val offsetMs: Long,
        val seekable: Boolean,
        val hls: Boolean,
        val renditions: List<HlsRendition> = emptyList(),
    )

    /** Unguessable path prefix, so only the URL we hand over reaches the video. */
    private val token = ByteArray(9).also(SecureRandom()::nextBytes).joinToString("") { "%02x".format(it) }
    private var published = 0

    /** Loopback-only server the encoder reads the source from. */
    private var input: CastServer? = null
    private var encoder: Process? = null
    private val subtitles = LinkedHashMap<Int, Pair<String, String>>()

    @Volatile private var offsetMs = 0L

    @Synchronized
    fun publish(source: CastSource, probe: MediaProbe, route: CastRoute, atMs: Long, name: String): Published {
        encoder?.destroy()
        encoder = null
        val base = "/$token/${++published}/"
        val remaining = (probe.durationMs - atMs).coerceAtLeast(0)
        if (route == CastRoute.Direct) {
            offsetMs = 0
            val mime = MIME[probe.container] ?: "video/${name.substringAfterLast('.', "mp4")}"
            val url = serve(CastResource(base + "video." + probe.container, mime, source.length) { at -> stream(source, at) })
            return Published(url, mime, probe.durationMs, 0, seekable = true, hls = false)
        }
        offsetMs = atMs
        val from = listOf("-ss", "%.3f".format(Locale.ROOT, atMs / 1000.0), "-i", inputUrl(source, base))
        if (route is CastRoute.Hls) return hls(route, probe, from, base, remaining, source.length)

        val (track, video, audio) = when (route) {
            is CastRoute.Remux -> Triple(route.audioTrack, listOf("-c:v", "copy"), listOf("-c:a", "copy"))
            is CastRoute.ConvertAudio -> Triple(route.audioTrack, listOf("-c:v", "copy"), AAC)
            is CastRoute.TranscodeVideo -> Triple(
                route.audioTrack,
                listOf("-c:v", "libx264", "-preset", "veryfast", "-crf", "21", "-vf", "scale='min(1920,iw)':-2"),
                AAC,
            )
        }
        val args = ffmpeg() + from + listOf("-map", "0:v:0?") +
            (track?.let { listOf("-map", "0:a:${it - 1}") + audio } ?: listOf("-an")) + video +
            listOf("-sn", "-f", "mp4", "-movflags", "frag_keyframe+empty_moov+default_base_moof", "pipe:1")
        val url = serve(CastResource(base + "video.mp4", "video/mp4", null) { _ -> Piped(args) })
        return Published(url, "video/mp4", remaining, atMs, seekable = false, hls = false)
    }

    /** Serves a subtitle file (SRT, ASS/SSA or WebVTT) under [id] and returns its URL. */
    @Synchronized
    fun subtitle(id: Int, bytes: ByteArray, extension: String, name: String): String {
        val vtt = Subtitles.toVtt(String(bytes, Charsets.UTF_8).removePrefix("\uFEFF"), extension.lowercase())
        subtitles[id] = name to vtt
        return serve(CastResource("/$token/sub$id.vtt", "text/vtt", null) { _ ->
            ByteArrayInputStream(Subtitles.shift(vtt, -offsetMs).toByteArray())
        })
    }

    private fun serve(resource: CastResource) = server.add(resource, filter(resource))

    private fun inputUrl(source: CastSource, base: String): String {
        val loop = input?.takeIf { it.running } ?: CastServer(InetAddress.getLoopbackAddress()) { it.isLoopbackAddress }
            .also { it.start(); input = it }
        return loop.add(CastResource(base + "source", "application/octet-stream", source.length) { at -> stream(source, at) })
    }

    /**
     * HLS in fragmented MP4: one encoder writes the picture and each sound track as its own
     * playlist into a temporary folder, and the master playlist written here ties them
     * together with the subtitle files.
     */
    private fun hls(route: CastRoute.Hls, probe: MediaProbe, from: List<String>, base: String, remaining: Long, size: Long): Published {
        val dir = Files.createTempDirectory("telronix-hls").toFile()
        fun output(name: String) = listOf(
            "-f", "hls", "-hls_time", "4", "-hls_list_size", "0", "-hls_playlist_type", "event",
            "-hls_segment_type", "fmp4", "-hls_fmp4_init_filename", "${name}_init.mp4",
            "-hls_segment_filename", File(dir, "${name}_%05d.m4s").path, "-hls_flags", "temp_file+independent_segments",
            File(dir, "$name.m3u8").path,
        )
        val args = ffmpeg() + from + listOf("-map", "0:v:0", "-c:v", "copy", "-an", "-sn") + output("v") +
            route.audio.flatMap { listOf("-map", "0:a:${it.number - 1}", "-c:a", "copy", "-vn", "-sn") + output("a${it.number}") }
        val process = ProcessBuilder(args).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        encoder = process
        watch(process, dir)

        val chosen = route.audioTrack ?: route.audio.firstOrNull()?.number
        val renditions = route.audio.map { a ->
            HlsRendition(HlsRendition.Kind.Audio, "a${a.number}.m3u8", a.name ?: a.language ?: L.castAudioTrack(a.number), a.language,
                trackNumber = a.number, isDefault = a.number == chosen)
        } + subtitles.map { (id, sub) ->
            val seconds = maxOf(1L, (remaining + 999) / 1000)
            File(dir, "s$id.vtt").writeText(Subtitles.shift(sub.second, -offsetMs))
            File(dir, "s$id.m3u8").writeText(
                "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:$seconds\n#EXT-X-PLAYLIST-TYPE:VOD\n" +
                    "#EXTINF:$seconds,\ns$id.vtt\n#EXT-X-ENDLIST\n",
            )
            HlsRendition(HlsRendition.Kind.Text, "s$id.m3u8", sub.first, null, fileId = id.toLong())
        }
        val bandwidth = if (probe.durationMs > 0) size * 8_000 / probe.durationMs else 8_000_000
        val master = buildString {
            append("#EXTM3U\n#EXT-X-VERSION:7\n#EXT-X-INDEPENDENT-SEGMENTS\n")
            for (r in renditions) {
                val group = if (r.kind == HlsRendition.Kind.Audio) "TYPE=AUDIO,GROUP-ID=\"aud\"" else "TYPE=SUBTITLES,GROUP-ID=\"subs\""
                append("#EXT-X-MEDIA:$group,NAME=\"${r.name.replace("\"", "'")}\"")
                r.language?.let { append(",LANGUAGE=\"$it\"") }
                append(",DEFAULT=${if (r.isDefault) "YES" else "NO"},AUTOSELECT=${if (r.isDefault) "YES" else "NO"},URI=\"${r.uri}\"\n")
            }
            append("#EXT-X-STREAM-INF:BANDWIDTH=$bandwidth")
            probe.video?.let { append(",RESOLUTION=${it.width}x${it.height}") }
            if (route.audio.isNotEmpty()) append(",AUDIO=\"aud\"")
            if (subtitles.isNotEmpty()) append(",SUBTITLES=\"subs\"")
            append("\nv.m3u8\n")
        }
        File(dir, "master.m3u8").writeText(master)

        // The receiver asks for every playlist at once, so wait until the encoder wrote them.
        val wanted = listOf("v") + route.audio.map { "a${it.number}" }
        val deadline = System.nanoTime() + HLS_START_MS * 1_000_000
        while (!wanted.all { File(dir, "$it.m3u8").isFile }) {
            if (!process.isAlive) throw IOException("ffmpeg stopped with ${process.exitValue()}")
            if (System.nanoTime() > deadline) throw IOException("ffmpeg wrote no playlist")
            Thread.sleep(100)
        }
        // Only Cast receivers take HLS, and they want no extra headers.
        val url = server.addFolder(base, dir)
        return Published(url + "master.m3u8", HLS_MIME, remaining, offsetMs, seekable = false, hls = true, renditions = renditions)
    }

    /**
     * Ends the encoder once the server stops or a newer stream replaced it, and removes its
     * folder then; until that the finished playlists stay served.
     */
    private fun watch(process: Process, dir: File) {
        Thread({
            while (server.running && encoder === process) Thread.sleep(1_000)
            process.destroy()
            dir.deleteRecursively()
        }, "cast-hls").apply { isDaemon = true }.start()
    }

    /** The stdout of one encoder run; closing it ends the run. */
    private class Piped(args: List<String>) : FilterInputStream(null) {
        private val process = ProcessBuilder(args).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        init { `in` = process.inputStream }

        override fun close() {
            process.destroy()
            super.close()
        }
    }

    private companion object {
        val MIME = mapOf("mp4" to "video/mp4", "webm" to "video/webm", "mkv" to "video/x-matroska")
        const val HLS_MIME = "application/x-mpegurl"
        const val HLS_START_MS = 30_000L
        val AAC = listOf("-c:a", "aac", "-ac", "2", "-b:a", "192k")

        fun ffmpeg(): List<String> {
            val path = System.getProperty("telronix.ffmpeg")
                ?: System.getenv("PATH").orEmpty().split(File.pathSeparator)
                    .flatMap { listOf(File(it, "ffmpeg"), File(it, "ffmpeg.exe")) }
                    .firstOrNull { it.canExecute() }?.path
                ?: throw IOException("ffmpeg not found")
            return listOf(path, "-hide_banner", "-nostdin", "-loglevel", "error")
        }

        /**
         * An [InputStream] over a [CastSource] from [at]. A failed read is retried once after
         * asking the source again, as a download in progress may not have the bytes yet.
         */
        fun stream(source: CastSource, at: Long): InputStream = object : InputStream() {
            private var position = at
            private var reader = source.open(at)
            private var retried = false

            override fun read(): Int {
                val one = ByteArray(1)
                return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xFF
            }

            override fun read(b: ByteArray, off: Int, len: Int): Int {
                val n = try {
                    reader.read(b, off, len)
                } catch (e: IOException) {
                    if (retried) throw e
                    retried = true
                    runCatching { reader.close() }
                    source.askAgain(position)
                    reader = source.open(position)
                    reader.read(b, off, len)
                }
                if (n > 0) position += n
                return n
            }

            override fun close() = reader.close()
        }
    }
}

/** Subtitle text as WebVTT, the one format Cast receivers take. */
internal object Subtitles {
    private val TIME = Regex("""(?:(\d+):)?(\d{2}):(\d{2})[.,](\d{1,3})""")
    private val CUE = Regex("""^(\S+)\s+-->\s+(\S+)(.*)$""")

    fun toVtt(text: String, extension: String): String {
        val lines = text.replace("\r\n", "\n").replace('\r', '\n')
        return when (extension) {
            "vtt" -> lines
            "srt" -> "WEBVTT\n\n" + lines.lines().joinToString("\n") { line ->
                if ("-->" in line) line.replace(',', '.') else line
            }
            "ass", "ssa" -> fromAss(lines)
            else -> throw IOException("Unsupported subtitle format .$extension")
        }
    }

    /** `Dialogue:` lines in the format the `[Events]` section names; styling is dropped. */
    private fun fromAss(text: String): String {
        val format = text.lines().firstOrNull { it.startsWith("Format:") && "Text" in it }
            ?.removePrefix("Format:")?.split(',')?.map { it.trim() } ?: throw IOException("No events in subtitle file")
        val start = format.indexOf("Start")
        val end = format.indexOf("End")
        return "WEBVTT\n\n" + text.lines().filter { it.startsWith("Dialogue:") }.joinToString("") { line ->
            val fields = line.removePrefix("Dialogue:").split(',', limit = format.size).map { it.trim() }
            val words = fields.last().replace(Regex("""\{[^}]*}"""), "").replace("\\N", "\n").replace("\\n", "\n")
            "${assTime(fields[start])} --> ${assTime(fields[end])}\n$words\n\n"
        }
    }

    /** `h:mm:ss.cc` to `hh:mm:ss.mmm`. */
    private fun assTime(t: String): String = format(millis(t) ?: 0)

    private fun millis(t: String): Long? = TIME.matchEntire(t)?.destructured?.let { (h, m, s, f) ->
        ((h.ifEmpty { "0" }.toLong() * 60 + m.toLong()) * 60 + s.toLong()) * 1000 + f.padEnd(3, '0').toLong()
    }

    private fun format(ms: Long) = "%02d:%02d:%02d.%03d".format(ms / 3_600_000, ms / 60_000 % 60, ms / 1000 % 60, ms % 1000)

    /** Moves every cue by [deltaMs]; cues that end up wholly before zero are dropped. */
    fun shift(vtt: String, deltaMs: Long): String {
        if (deltaMs == 0L) return vtt
        val out = StringBuilder()
        var skipping = false
        for (line in vtt.lines()) {
            val cue = CUE.matchEntire(line.trim())
            val from = cue?.groupValues?.get(1)?.let(::millis)
            val to = cue?.groupValues?.get(2)?.let(::millis)
            when {
                from != null && to != null -> {
                    skipping = to + deltaMs <= 0
                    if (!skipping) {
                        out.append(format((from + deltaMs).coerceAtLeast(0))).append(" --> ")
                            .append(format(to + deltaMs)).append(cue.groupValues[3]).append('\n')
                    }
                }
                line.isBlank() -> { skipping = false; out.append('\n') }
                !skipping -> out.append(line).append('\n')
            }
        }
        return out.toString()
    }
}
