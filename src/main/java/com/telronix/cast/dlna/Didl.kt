package com.telronix.cast.dlna

import com.telronix.cast.CastPlan
import com.telronix.cast.CastRefusal
import com.telronix.cast.CastResource
import com.telronix.cast.CastRoute
import com.telronix.cast.DlnaServing
import com.telronix.cast.ReceiverCaps

/**
 * The fourth field of a DLNA protocolInfo. [byteSeek] lets the renderer ask for byte ranges;
 * a [live] stream is produced as it is sent (converted, its end growing).
 */
data class DlnaFeatures(val profile: String? = null, val byteSeek: Boolean = true, val live: Boolean = false) {
    override fun toString(): String {
        // Streaming transfer, background transfer, connection stalling and DLNA 1.5; a live
        // stream's end moves (sn-increasing).
        val flags = 0x01700000 or (if (live) 0x04000000 else 0)
        return listOfNotNull(
            profile?.let { "DLNA.ORG_PN=$it" },
            "DLNA.ORG_OP=" + if (byteSeek) "01" else "00",
            "DLNA.ORG_CI=" + if (live) "1" else "0",
            "DLNA.ORG_FLAGS=%08x%024d".format(flags, 0),
        ).joinToString(";")
    }
}

/** The DIDL-Lite metadata a renderer is handed with a URL. */
object Didl {
    fun item(title: String, url: String, mime: String, features: DlnaFeatures, durationMs: Long? = null): String {
        val duration = durationMs?.let {
            " duration=\"%d:%02d:%02d.%03d\"".format(it / 3_600_000, it / 60_000 % 60, it / 1000 % 60, it % 1000)
        }.orEmpty()
        val kind = if (mime.startsWith("audio/")) "audioItem.musicTrack" else "videoItem"
        return "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" " +
            "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">" +
            "<item id=\"0\" parentID=\"-1\" restricted=\"1\">" +
            "<dc:title>${Xml.escape(title)}</dc:title>" +
            "<upnp:class>object.item.$kind</upnp:class>" +
            "<res protocolInfo=\"http-get:*:$mime:$features\"$duration>${Xml.escape(url)}</res>" +
            "</item></DIDL-Lite>"
    }
}

/** The DLNA headers a renderer expects with every response. */
fun dlnaServing(resource: CastResource) = DlnaServing(
    mapOf(
        "transferMode.dlna.org" to "Streaming",
        "contentFeatures.dlna.org" to DlnaFeatures(null, resource.seekable, !resource.seekable).toString(),
    ),
)

/** DLNA renderers are handed one URL and can't switch HLS renditions, so HLS is dropped. */
fun CastPlan.forDlna(): CastPlan {
    val kept = routes.filter { it !is CastRoute.Hls }
    return if (kept.isEmpty() && refusal == null) copy(routes = kept, refusal = CastRefusal.Container) else copy(routes = kept)
}

/**
 * What a renderer says it plays (ConnectionManager's `Sink` protocolInfo list), read into
 * [ReceiverCaps]. Most renderers list container types only, so codecs beyond H.264, AAC and MP3
 * are taken only when named.
 */
class SinkCaps private constructor(private val sink: String) {
    val caps: ReceiverCaps by lazy {
        val mimes = sink.split(',').mapNotNull { it.split(':').getOrNull(2)?.trim()?.lowercase() }.toSet()
        val text = sink.lowercase()
        val containers = mimes.mapNotNull { CONTAINERS[it] }.toSet()
        val uhd = listOf("hevc", "h265", "uhd", "4k").any { it in text }
        ReceiverCaps(
            containers = containers.ifEmpty { setOf("mp4") },
            video = setOfNotNull("h264", "hevc".takeIf { uhd }, "vp8".takeIf { "webm" in containers },
                "vp9".takeIf { "webm" in containers }, "mpeg2".takeIf { "ts" in containers }),
            audio = setOf("aac", "mp3") + AUDIO.filterKeys { it in text }.values,
            maxWidth = if (uhd) 3840 else 1920,
            maxHeight = if (uhd) 2160 else 1080,
        )
    }

    companion object {
        /** What every DLNA video renderer plays: H.264 and AAC in MP4, up to 1080p. */
        val SAFE = SinkCaps("http-get:*:video/mp4:*")

        fun parse(sink: String) = SinkCaps(sink)

        private val CONTAINERS = mapOf(
            "video/mp4" to "mp4", "video/x-matroska" to "mkv", "video/x-mkv" to "mkv", "video/mkv" to "mkv",
            "video/webm" to "webm", "video/mpeg" to "ts", "video/mp2t" to "ts", "video/vnd.dlna.mpeg-tts" to "ts",
            "video/avi" to "avi", "video/x-msvideo" to "avi",
        )
        private val AUDIO = mapOf(
            "ac3" to "ac3", "eac3" to "eac3", "dts" to "dts", "flac" to "flac", "opus" to "opus",
            "vorbis" to "vorbis", "audio/l16" to "pcm", "wav" to "pcm",
        )
    }
}
