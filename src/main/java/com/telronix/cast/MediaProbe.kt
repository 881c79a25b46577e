/*
 * Reads a video's own header to learn its container, length and tracks. The entry point sniffs the
 * first bytes and hands the source to either an MP4 box walker or a Matroska EBML walker, and
 * falls back to the file extension for anything else. Each walker reads only the header regions it
 * needs through bytesAt into byte arrays. It then walks nested size-prefixed elements with
 * callbacks that fill local lists. The first video track wins, audio tracks are renumbered as they
 * are appended, and oversized or malformed headers end in an IOException.
 */
package com.telronix.cast

import java.io.IOException
import java.nio.ByteBuffer

/**
 * What a video holds, read from its own header: the container, the length and the tracks with
 * their codecs. MP4/MOV (the `moov` box) and Matroska/WebM (`Info` and `Tracks`) are read;
 * anything else is known only by its file extension, with no tracks.
 *
 * Audio tracks are numbered from 1 in file order, as the local player numbers them, so a
 * track chosen there means the same one here.
 */
class MediaProbe(
    val container: String,
    val durationMs: Long,
    val video: Video?,
    val audio: List<Audio>,
    val text: List<Text>,
) {
    data class Video(val codec: String, val width: Int, val height: Int)

    /**
     * Parsers build each Audio with number 0, and probe replaces it with the 1-based position at
     * append time.
     */
    data class Audio(
        val number: Int,
        val codec: String,
        val name: String?,
        val language: String?,
        val channels: Int,
        val isDefault: Boolean,
    )

    /** An embedded subtitle track; bitmap ones (PGS, VobSub) are not [isText]. */
    data class Text(val codec: String, val language: String?) {
        /**
         * Only codec names produced by the mappers below can match, so pgs and any unmapped
         * subtitle codec count as bitmap.
         */
        val isText: Boolean get() = codec in TEXT_CODECS
    }

    /**
     * Duration is truncated to whole seconds, so 90_500 ms prints as 90s; text tracks show only as
     * a count.
     */
    override fun toString() =
        "$container ${durationMs / 1000}s video=$video audio=${audio.map { "${it.number}:${it.codec}" }} text=${text.size}"

    companion object {
        /**
         * These are mapped names (S_TEXT/UTF8 gives srt, tx3g gives mov_text), not raw codec ids.
         */
        private val TEXT_CODECS = setOf("srt", "ass", "webvtt", "mov_text")

        /** A `moov` or `Tracks` larger than this is not a real header. */
        private const val MAX_HEADER = 64L shl 20

        /**
         * Reads up to 64 bytes from offset 0. Once a signature matches, parser exceptions
         * propagate and there is no extension fallback. Without a match the container is the
         * lowercased extension, so "Clip.AVI" gives "avi", with zero duration and no tracks.
         */
        fun of(source: CastSource, name: String): MediaProbe {
            val head = bytesAt(source, 0, 64)
            return when {
                // Bytes 4..8 are the type of the first box, after its 32-bit size; ISO-8859-1
                // turns each byte into exactly one char.
                head.size >= 8 && String(head, 4, 4, Charsets.ISO_8859_1) in MP4_FIRST -> Mp4(source).probe()
                // ByteBuffer is big-endian, the order the file stores these four leading bytes in.
                head.size >= 4 && ByteBuffer.wrap(head).int == 0x1A45DFA3 -> Matroska(source).probe()
                else -> MediaProbe(name.substringAfterLast('.', "").lowercase(), 0, null, emptyList(), emptyList())
            }
        }

        private val MP4_FIRST = setOf("ftyp", "moov", "mdat", "free", "wide", "skip")

        /**
         * Reads exactly min(count, length - at) bytes, never a negative count. For example, at=100
         * in a 120-byte source with count 64 gives 20 bytes. read may return fewer bytes than
         * asked, hence the loop. An end-of-stream before n bytes means the source was shorter than
         * its length said.
         */
        internal fun bytesAt(source: CastSource, at: Long, count: Int): ByteArray {
            val n = minOf(count.toLong(), source.length - at).coerceAtLeast(0).toInt()
            val out = ByteArray(n)
            source.open(at).use { r ->
                var got = 0
                while (got < n) {
                    val k = r.read(out, got, n - got)
                    if (k < 0) throw IOException("Video ends at ${at + got}")
                    got += k
                }
            }
            return out
        }
    }

    /** ISO base media (MP4, MOV, 3GP): every track's `tkhd`, `mdhd`, `hdlr` and first `stsd` entry. */
    private class Mp4(private val source: CastSource) {
        /**
         * Audio numbering comes from the list size at append time, so the first audio trak is 1
         * and the only one marked default; no default flag is read from the file.
         */
        fun probe(): MediaProbe {
            val moov = findMoov() ?: throw IOException("No moov box")
            var durationMs = 0L
            var video: Video? = null
            val audio = ArrayList<Audio>()
            val text = ArrayList<Text>()
            // moov holds only the payload, because findMoov drops the header, so walking starts at
            // offset 0.
            boxes(moov, 0, moov.size) { type, s, e ->
                when (type) {
                    "mvhd" -> durationMs = duration(moov, s)
                    "trak" -> track(moov, s, e)?.let { t ->
                        when (t) {
                            is Video -> if (video == null) video = t
                            is Audio -> audio += t.copy(number = audio.size + 1, isDefault = audio.isEmpty())
                            is Text -> text += t
                        }
                    }
                }
            }
            return MediaProbe("mp4", durationMs, video, audio, text)
        }

        /**
         * Hops along the file's top-level boxes, reading at most 16 header bytes each, until it
         * meets moov. Size 1 means a 64-bit size follows the type, giving a 16-byte header. Size 0
         * means the box runs to the end of the file. A size below its own header, a moov over
         * MAX_HEADER, or reaching the end returns null.
         */
        private fun findMoov(): ByteArray? {
            var at = 0L
            while (at + 8 <= source.length) {
                val h = ByteBuffer.wrap(bytesAt(source, at, 16))
                var size = h.getInt(0).toLong() and 0xFFFFFFFFL
                val type = String(h.array(), 4, 4, Charsets.ISO_8859_1)
                var header = 8
                if (size == 1L) { size = h.getLong(8); header = 16 }
                if (size == 0L) size = source.length - at
                if (size < header) return null
                if (type == "moov") {
                    if (size > MAX_HEADER) return null
                    // The payload length fits an Int because size was just capped at MAX_HEADER.
                    return bytesAt(source, at + header, (size - header).toInt())
                }
                at += size
            }
            return null
        }

        /**
         * Calls each(type, payloadStart, end) for every box in [from, to), with end clipped to the
         * parent's end. For example, a box of size 24 at offset 100 yields payload 108..124. Size
         * 0 stretches to `to`. Sizes 1..7 stop the walk, since 64-bit sizes are not read here.
         */
        private fun boxes(b: ByteArray, from: Int, to: Int, each: (String, Int, Int) -> Unit) {
            val buf = ByteBuffer.wrap(b)
            var at = from
            while (at + 8 <= to) {
                val size = buf.getInt(at).toLong() and 0xFFFFFFFFL
                val end = if (size == 0L) to else (at + size).coerceAtMost(to.toLong()).toInt()
                if (size in 1..7) return
                each(String(b, at + 4, 4, Charsets.ISO_8859_1), at + 8, end)
                at = end
            }
        }

        /**
         * Descends one path element per level and keeps the first match at each. listOf("mdia",
         * "hdlr") finds the first mdia in range, then the first hdlr inside it. Returns null as
         * soon as a level lacks a match.
         */
        private fun child(b: ByteArray, from: Int, to: Int, path: List<String>): Pair<Int, Int>? {
            var found: Pair<Int, Int>? = null
            boxes(b, from, to) { type, s, e -> if (found == null && type == path[0]) found = s to e }
            val (s, e) = found ?: return null
            return if (path.size == 1) s to e else child(b, s, e, path.drop(1))
        }

        /** `mvhd`: version 1 has 64-bit times before the timescale. */
        private fun duration(b: ByteArray, s: Int): Long {
            val buf = ByteBuffer.wrap(b)
            val v1 = b[s].toInt() == 1
            // In version 0, 4-byte times follow version/flags, putting timescale at 12 and
            // duration at 16. Version 1 uses 8-byte times, moving them to 20 and 24.
            val scale = buf.getInt(if (v1) s + 20 else s + 12).toLong() and 0xFFFFFFFFL
            val units = if (v1) buf.getLong(s + 24) else buf.getInt(s + 16).toLong() and 0xFFFFFFFFL
            // For example, 270_000 units at timescale 90_000 give 3000 ms; a zero timescale yields
            // 0 instead of dividing by zero.
            return if (scale > 0) units * 1000 / scale else 0
        }

        /**
         * Classifies one trak by the handler type that sits 8 bytes into the hdlr payload, after
         * version/flags and pre_defined. Returns null for other handlers or when hdlr, stsd or
         * tkhd is missing.
         */
        private fun track(b: ByteArray, s: Int, e: Int): Any? {
            val buf = ByteBuffer.wrap(b)
            val hdlr = child(b, s, e, listOf("mdia", "hdlr")) ?: return null
            val handler = String(b, hdlr.first + 8, 4, Charsets.ISO_8859_1)
            val language = child(b, s, e, listOf("mdia", "mdhd"))?.let { (ms, _) ->
                // Three 5-bit letters, each stored minus 0x60.
                val packed = buf.getShort(if (b[ms].toInt() == 1) ms + 32 else ms + 20).toInt()
                // For example, "eng" is stored as 5 shl 10 or 14 shl 5 or 7 = 5575, and 5575 shr
                // 10 and 0x1F = 5 decodes back to 'e'.
                val code = String(CharArray(3) { i -> ((packed shr (10 - 5 * i) and 0x1F) + 0x60).toChar() })
                // An all-zero field decodes to three backticks, which fail isLetter, so it gives
                // null just as "und" does.
                code.takeIf { it.all(Char::isLetter) && it != "und" }
            }
            val (ss, se) = child(b, s, e, listOf("mdia", "minf", "stbl", "stsd")) ?: return null
            // The stsd payload has 4 bytes of version/flags and a 4-byte entry count, then the
            // first entry's size and its format. That is why entry is ss + 8 and format sits at
            // entry + 4.
            if (ss + 16 > se) return null
            val entry = ss + 8
            val format = String(b, entry + 4, 4, Charsets.ISO_8859_1)
            // For sound, channelcount lies 24 bytes into the sample entry, past size, format,
            // reserved, data-reference index, version, revision and vendor.
            return when (handler) {
                "vide" -> {
                    val (ts, te) = child(b, s, e, listOf("tkhd")) ?: return null
                    // Width and height close the tkhd, as 16.16 fixed point.
                    if (te - ts < 8) return null
                    // The last 8 bytes of tkhd avoid version-dependent offsets. ushr 16 keeps the
                    // integer part, so 0x07800000 gives 1920.
                    Video(codec(format, b, entry, se), buf.getInt(te - 8) ushr 16, buf.getInt(te - 4) ushr 16)
                }
                "soun" -> Audio(0, codec(format, b, entry, se), null, language, buf.getShort(entry + 24).toInt(), false)
                "subt", "text", "sbtl" -> Text(codec(format, b, entry, se), language)
                else -> null
            }
        }

        /**
         * Maps the sample-entry fourcc to the names ReceiverCaps uses; unlisted formats pass
         * through trimmed and lowercased.
         */
        private fun codec(format: String, b: ByteArray, entry: Int, end: Int): String = when (format) {
            "avc1", "avc3" -> "h264"
            "hvc1", "hev1" -> "hevc"
            "vp08" -> "vp8"
            "vp09" -> "vp9"
            "av01" -> "av1"
            "mp4v" -> "mpeg4"
            // MPEG-4 audio is AAC unless the esds names MP3 (object types 0x69 and 0x6B).
            "mp4a" -> if (esdsObjectType(b, entry, end) in setOf(0x69, 0x6B)) "mp3" else "aac"
            "ac-3" -> "ac3"
            "ec-3" -> "eac3"
            "Opus" -> "opus"
            "fLaC" -> "flac"
            ".mp3" -> "mp3"
            "alac" -> "alac"
            "dtsc", "dtsh", "dtsl" -> "dts"
            "tx3g" -> "mov_text"
            "wvtt" -> "webvtt"
            else -> format.trim().lowercase()
        }

        /** The objectTypeIndication of the DecoderConfigDescriptor (tag 4) inside `esds`. */
        private fun esdsObjectType(b: ByteArray, entry: Int, end: Int): Int? {
            // Scans forward from the sample entry for "esds", then skips its type and
            // version/flags; if no esds is found, the skip lands past end and null comes back.
            // Each descriptor length uses 7-bit groups whose high bit means more follow, so 0x80
            // 0x80 0x22 gives 34. Tag 3 skips only its 3 fixed bytes so its children come next,
            // tag 4 answers with its first byte, and other tags are skipped whole.
            var at = entry
            while (at + 4 < end && String(b, at, 4, Charsets.ISO_8859_1) != "esds") at++
            at += 8
            while (at < end) {
                val tag = b[at++].toInt() and 0xFF
                var len = 0
                do {
                    if (at >= end) return null
                    val c = b[at++].toInt() and 0xFF
                    len = (len shl 7) or (c and 0x7F)
                } while (c and 0x80 != 0)
                when (tag) {
                    4 -> return b.getOrNull(at)?.toInt()?.and(0xFF)
                    3 -> at += 3
                    else -> at += len
                }
            }
            return null
        }
    }

    /** Matroska and WebM: the `Info` and `Tracks` elements of the first segment. */
    private class Matroska(private val source: CastSource) {
        /**
         * The read cursor shared by header(), which moves it past an element's id and size, and
         * probe(), which moves it past bodies.
         */
        private var at = 0L

        /**
         * Reads the EBML header, scans its body for a DocType beginning with webm, then steps to
         * the Segment. A wrong first id surfaces from check as IllegalStateException, after the
         * DocType scan.
         */
        fun probe(): MediaProbe {
            val (docId, docSize) = header()
            var doc = "mkv"
            parse(bytesAt(source, at, docSize.toInt())) { id, b, s, e ->
                if (id == DOC_TYPE && String(b, s, e - s).startsWith("webm")) doc = "webm"
            }
            at += docSize
            check(docId == 0x1A45DFA3L)
            val (segment, segmentSize) = header()
            if (segment != SEGMENT) throw IOException("No Matroska segment")
            // An unknown segment size (-1), or one reaching past the file, is bounded by the file
            // length.
            val end = if (segmentSize < 0) source.length else minOf(source.length, at + segmentSize)

            var durationMs = 0L
            var video: Video? = null
            val audio = ArrayList<Audio>()
            val text = ArrayList<Text>()
            var sawInfo = false
            var sawTracks = false
            // Info and Tracks come before the first cluster in every muxer in use.
            while (at < end && !(sawInfo && sawTracks)) {
                val (id, size) = header()
                // Other top-level elements are stepped over by size without reading their bodies.
                // A Cluster or an unknown-size element ends the search.
                if (id == CLUSTER || size < 0) break
                when (id) {
                    INFO -> { durationMs = info(bytesAt(source, at, checked(size))); sawInfo = true }
                    TRACKS -> {
                        val b = bytesAt(source, at, checked(size))
                        parse(b) { tid, _, s, e ->
                            if (tid == TRACK_ENTRY) when (val t = entry(b, s, e)) {
                                is Video -> if (video == null) video = t
                                is Audio -> audio += t.copy(number = audio.size + 1)
                                is Text -> text += t
                            }
                        }
                        sawTracks = true
                    }
                }
                at += size
            }
            if (!sawTracks) throw IOException("No Matroska tracks")
            // No track flagged default means the first one plays.
            val defaulted = if (audio.none { it.isDefault }) audio.mapIndexed { i, a -> a.copy(isDefault = i == 0) } else audio
            return MediaProbe(doc, durationMs, video, defaulted, text)
        }

        /**
         * Caps a body at MAX_HEADER before it is read into memory, which also keeps toInt in
         * range.
         */
        private fun checked(size: Long): Int {
            if (size > MAX_HEADER) throw IOException("Matroska element of $size bytes")
            return size.toInt()
        }

        /** Reads an element id and size at [at] and moves past them; an unknown size is -1. */
        private fun header(): Pair<Long, Long> {
            // 16 bytes hold the longest id and size vint accepts, 8 each; near the end of the file
            // fewer come back, and vint throws if either is cut short.
            val b = bytesAt(source, at, 16)
            val (id, idLength) = vint(b, 0, keepMarker = true)
            val (size, sizeLength) = vint(b, idLength, keepMarker = false)
            at += idLength + sizeLength
            return id to size
        }

        /**
         * TimecodeScale defaults to 1_000_000, so Duration 90000.0 gives 90000 ms. A 4-byte
         * Duration is a float, and any other size is read as an 8-byte double.
         */
        private fun info(b: ByteArray): Long {
            var scale = 1_000_000L
            var duration = 0.0
            parse(b) { id, _, s, e ->
                when (id) {
                    TIMECODE_SCALE -> scale = uint(b, s, e)
                    DURATION -> duration = if (e - s == 4) ByteBuffer.wrap(b, s, 4).float.toDouble() else ByteBuffer.wrap(b, s, 8).double
                }
            }
            return (duration * scale / 1_000_000).toLong()
        }

        /**
         * Collects one TrackEntry, recursing one level into its Video or Audio element. TrackType
         * 1, 2 and 17 pick video, audio and subtitle. "und" clears its own element's value, then
         * bcp47 ?: language takes the first non-null, which is eng if Language was absent. Missing
         * channels or sizes stay 0.
         */
        private fun entry(b: ByteArray, from: Int, to: Int): Any? {
            var type = 0L
            var codecId = ""
            var name: String? = null
            var language: String? = "eng" // Matroska's default when the element is absent.
            var bcp47: String? = null
            var isDefault = true
            var width = 0
            var height = 0
            var channels = 0
            parse(b, from, to) { id, _, s, e ->
                when (id) {
                    TRACK_TYPE -> type = uint(b, s, e)
                    CODEC_ID -> codecId = String(b, s, e - s).trimEnd('\u0000')
                    NAME -> name = String(b, s, e - s, Charsets.UTF_8).takeIf { it.isNotBlank() }
                    LANGUAGE -> language = String(b, s, e - s).trimEnd('\u0000').takeIf { it != "und" }
                    LANGUAGE_BCP47 -> bcp47 = String(b, s, e - s).trimEnd('\u0000').takeIf { it != "und" }
                    FLAG_DEFAULT -> isDefault = uint(b, s, e) != 0L
                    VIDEO, AUDIO -> parse(b, s, e) { cid, _, cs, ce ->
                        when (cid) {
                            PIXEL_WIDTH -> width = uint(b, cs, ce).toInt()
                            PIXEL_HEIGHT -> height = uint(b, cs, ce).toInt()
                            CHANNELS -> channels = uint(b, cs, ce).toInt()
                        }
                    }
                }
            }
            val codec = codecOf(codecId)
            return when (type) {
                1L -> Video(codec, width, height)
                2L -> Audio(0, codec, name, bcp47 ?: language, channels, isDefault)
                17L -> Text(codec, bcp47 ?: language)
                else -> null
            }
        }

        /**
         * Exact ids are tested before prefixes, so V_MPEG4/ISO/AVC becomes h264 before the
         * V_MPEG4/ rule applies. Unlisted ids drop the type prefix and any subpath: V_VP9 gives
         * vp9 and A_EAC3 gives eac3.
         */
        private fun codecOf(id: String): String = when {
            id == "V_MPEG4/ISO/AVC" -> "h264"
            id == "V_MPEGH/ISO/HEVC" -> "hevc"
            id.startsWith("V_MPEG4/") -> "mpeg4"
            id.startsWith("A_AAC") -> "aac"
            id == "A_MPEG/L3" -> "mp3"
            id.startsWith("A_DTS") -> "dts"
            id.startsWith("A_PCM") -> "pcm"
            id == "S_TEXT/UTF8" -> "srt"
            id == "S_TEXT/WEBVTT" -> "webvtt"
            id == "S_TEXT/ASS" || id == "S_TEXT/SSA" -> "ass"
            id == "S_HDMV/PGS" -> "pgs"
            else -> id.substringAfter('_').substringBefore('/').lowercase()
        }

        /**
         * Walks one level of sibling elements in [from, to), passing each body's range. Bodies are
         * clipped to `to`, and an unknown size runs to `to`. Callers recurse for children.
         */
        private fun parse(b: ByteArray, from: Int = 0, to: Int = b.size, each: (Long, ByteArray, Int, Int) -> Unit) {
            var i = from
            while (i < to) {
                val (id, idLength) = vint(b, i, keepMarker = true)
                val (size, sizeLength) = vint(b, i + idLength, keepMarker = false)
                val s = i + idLength + sizeLength
                val e = if (size < 0) to else minOf(to.toLong(), s + size).toInt()
                each(id, b, s, e)
                i = e
            }
        }

        /**
         * The length is the position of the first set bit: the byte as an Int has 24 leading zero
         * bits above it, so 0x81 gives 1, 0x40 gives 2, and 0x00 gives 9, which is rejected. Ids
         * keep the marker bit; sizes mask it off, so 0x40 0x02 is size 2.
         */
        private fun vint(b: ByteArray, at: Int, keepMarker: Boolean): Pair<Long, Int> {
            val first = b.getOrNull(at)?.toInt()?.and(0xFF) ?: throw IOException("Matroska element cut short")
            val length = Integer.numberOfLeadingZeros(first) - 23
            if (length !in 1..8 || at + length > b.size) throw IOException("Bad Matroska number")
            var value = (if (keepMarker) first else first and (0xFF shr length)).toLong()
            for (k in 1 until length) value = (value shl 8) or (b[at + k].toLong() and 0xFF)
            // All value bits set is Matroska's "unknown size".
            val unknown = !keepMarker && value == (1L shl (7 * length)) - 1
            return (if (unknown) -1L else value) to length
        }

        /**
         * Reads [s, e) as a big-endian unsigned integer: 0x01 0x00 gives 256, and an empty body
         * gives 0.
         */
        private fun uint(b: ByteArray, s: Int, e: Int) = (s until e).fold(0L) { v, k -> (v shl 8) or (b[k].toLong() and 0xFF) }

        /**
         * Element ids keep their length-marker bits, matching what vint returns with keepMarker =
         * true.
         */
        private companion object {
            const val DOC_TYPE = 0x4282L
            const val SEGMENT = 0x18538067L
            const val INFO = 0x1549A966L
            const val TRACKS = 0x1654AE6BL
            const val CLUSTER = 0x1F43B675L
            const val TIMECODE_SCALE = 0x2AD7B1L
            const val DURATION = 0x4489L
            const val TRACK_ENTRY = 0xAEL
            const val TRACK_TYPE = 0x83L
            const val CODEC_ID = 0x86L
            const val NAME = 0x536EL
            const val LANGUAGE = 0x22B59CL
            const val LANGUAGE_BCP47 = 0x22B59DL
            const val FLAG_DEFAULT = 0x88L
            const val VIDEO = 0xE0L
            const val AUDIO = 0xE1L
            const val PIXEL_WIDTH = 0xB0L
            const val PIXEL_HEIGHT = 0xBAL
            const val CHANNELS = 0x9FL
        }
    }
}
