/*
 * Adapts a CastClient to the Receiver interface for one CastTarget. State properties such as
 * media, volume, lost and lastError read straight through to the client on every access. Playback
 * commands are forwarded unchanged. load turns a ReceiverLoad into a Cast media JSON object and
 * passes it to client.load along with the start position, autoplay flag and active track ids. It
 * then maps the reply to Loaded or Refused.
 */
package com.telronix.desktop.cast

import com.telronix.cast.ReceiverCaps
import com.telronix.platform.Logger
import java.net.InetAddress
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * A Google Cast device.
 */
internal class CastReceiver(override val target: CastTarget, val client: CastClient) : Receiver {

    /**
     * A getter, so the capabilities are looked up from the target's model on every read rather
     * than stored.
     */
    override val caps get() = ReceiverCaps.forModel(target.model)

    override val media get() = client.media
    override val volume get() = client.volume

    override val lost get() = client.lost
    override val heardAtNanos get() = client.lastHeard
    /**
     * Always null: this receiver supplies no client-address filter.
     */
    override val allowedClient: ((InetAddress) -> Boolean)? get() = null
    override val lastError get() = client.errors.value

    override suspend fun connect() = client.connect()

    override suspend fun load(request: ReceiverLoad): ReceiverAnswer {
        // HLS loads declare fMP4 segments through both hlsSegmentFormat and hlsVideoSegmentFormat.
        val media = JSONObject()
            .put("contentId", request.url)
            .put("contentUrl", request.url)
            .put("contentType", request.mime)
            .put("streamType", "BUFFERED")
        val metadata = JSONObject().put("metadataType", 0).put("title", request.title)
        if (request.subtitle.isNotBlank()) metadata.put("subtitle", request.subtitle)
        media.put("metadata", metadata)
        // Duration is sent in fractional seconds, so 90500 ms becomes 90.5. A zero or negative
        // duration is left out.
        if (request.durationMs > 0) media.put("duration", request.durationMs / 1000.0)
        if (request.hls) {
            media.put("hlsSegmentFormat", "fmp4").put("hlsVideoSegmentFormat", "fmp4")
        } else if (request.sideTracks.isNotEmpty()) {
            val tracks = request.sideTracks.map { s ->
                JSONObject()
                    .put("trackId", s.id)
                    .put("type", "TEXT")
                    .put("subtype", "SUBTITLES")
                    .put("trackContentId", s.url)
                    .put("trackContentType", "text/vtt")
                    .put("name", s.label)
                    .apply { s.language?.let { put("language", it) } }
            }
            media.put("tracks", JSONArray(tracks))
            media.put(
                "textTrackStyle", JSONObject()
                    .put("backgroundColor", "#00000000")
                    .put("edgeType", "OUTLINE")
                    .put("edgeColor", "#000000FF"),
            )
        }

        val answer = client.load(media, request.startMs, request.autoplay, request.activeTrackIds)
        // Any reply whose type is not MEDIA_STATUS, including one with no type at all, counts as a
        // refusal and is logged.
        return if (answer.optString("type") == "MEDIA_STATUS") ReceiverAnswer.Loaded else {
            Logger.w(TAG, "Receiver refused: $answer")
            ReceiverAnswer.Refused()
        }
    }

    /**
     * Each command forwards to the client; this class keeps no playback state of its own.
     */
    override fun play() = client.play()
    override fun pause() = client.pause()
    override fun stopMedia() = client.stopMedia()
    override fun seek(positionMs: Long) = client.seek(positionMs)
    override fun setRate(rate: Double) = client.setRate(rate)
    override fun setActiveTracks(ids: List<Long>) = client.setActiveTracks(ids)
    override fun setVolume(level: Double) = client.setVolume(level)
    override fun setMuted(muted: Boolean) = client.setMuted(muted)
    override fun stopReceiver() = client.stopReceiver()

    override fun close() = client.close()

    private companion object { const val TAG = "CastReceiver" }
}
