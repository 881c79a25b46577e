package com.telronix.cast

/** Why a video cannot be cast at all. */
enum class CastRefusal { Container, VideoCodec, Resolution }

/**
 * One way of getting a video to a receiver. The local server sends the file as it is
 * ([Direct]), or has it rewritten on this computer on the way out: repacked as MP4 ([Remux]),
 * with its sound converted ([ConvertAudio]), its picture converted ([TranscodeVideo]), or as
 * HLS with one rendition per audio track ([Hls]). [audioTrack] numbers follow [MediaProbe.Audio].
 */
sealed interface CastRoute {
    data object Direct : CastRoute
    data class Remux(val audioTrack: Int?) : CastRoute
    data class ConvertAudio(val audioTrack: Int?) : CastRoute
    data class TranscodeVideo(val audioTrack: Int?) : CastRoute
    data class Hls(val audio: List<MediaProbe.Audio>, val audioTrack: Int?) : CastRoute
}

/**
 * The ways to try, best first; the engine moves to the next when a receiver refuses one.
 * An empty plan carries its [refusal].
 */
data class CastPlan(
    val routes: List<CastRoute>,
    val audioTrack: Int?,
    val refusal: CastRefusal? = null,
) {
    val castable: Boolean get() = refusal == null && routes.isNotEmpty()
}

/** Chooses how a probed video reaches a receiver with the given caps. */
object CastFormats {
    /** Sound codecs an MP4 can carry, so a remux can keep them. */
    val MP4_AUDIO = setOf("aac", "mp3", "ac3", "eac3", "opus", "flac", "alac")

    fun audioSupport(codec: String, caps: ReceiverCaps): Support =
        if (codec in caps.audio) Support.Yes else Support.No

    /** Above full HD many receivers fail to decode even when their model is said to manage it. */
    fun mayBeTooLarge(video: MediaProbe.Video?, caps: ReceiverCaps): Boolean =
        video != null && (video.width.toLong() * video.height > 1920L * 1088 ||
            video.width > caps.maxWidth || video.height > caps.maxHeight)

    /**
     * The routes for [probe] on a receiver with [caps]. [preferredAudio] is the track asked
     * for (the default track otherwise). Without [allowTranscode] a picture the receiver can't
     * decode is refused; without [allowScale] so is one larger than it shows.
     */
    fun plan(
        probe: MediaProbe,
        caps: ReceiverCaps,
        preferredAudio: Int?,
        allowTranscode: Boolean,
        allowScale: Boolean,
    ): CastPlan {
        val chosen = probe.audio.find { it.number == preferredAudio }
            ?: probe.audio.find { it.isDefault } ?: probe.audio.firstOrNull()
        val number = chosen?.number
        val video = probe.video
        val known = probe.video != null || probe.audio.isNotEmpty()
        if (!known) return CastPlan(emptyList(), number, CastRefusal.Container)

        val tooLarge = video != null && (video.width > caps.maxWidth || video.height > caps.maxHeight)
        val pictureOk = video == null || video.codec in caps.video
        when {
            !pictureOk && !allowTranscode -> return CastPlan(emptyList(), number, CastRefusal.VideoCodec)
            tooLarge && !allowScale -> return CastPlan(emptyList(), number, CastRefusal.Resolution)
            !pictureOk || tooLarge -> return CastPlan(listOf(CastRoute.TranscodeVideo(number)), number)
        }

        val soundOk = chosen == null || audioSupport(chosen.codec, caps) == Support.Yes
        // A receiver plays the first sound track of a file it is handed as is.
        val directOk = probe.container in caps.containers && chosen == probe.audio.firstOrNull()
        val playable = probe.audio.filter { audioSupport(it.codec, caps) == Support.Yes }
        val routes = buildList {
            if (directOk && soundOk) add(CastRoute.Direct)
            // HLS lets the receiver switch between sound tracks without a new load.
            if (caps.hls && playable.size > 1 && soundOk) add(CastRoute.Hls(playable, number))
            if (soundOk && (chosen == null || chosen.codec in MP4_AUDIO)) add(CastRoute.Remux(number))
            if (!soundOk) add(CastRoute.ConvertAudio(number))
            // Last resort: the file as it is, silent where the receiver can't play its sound.
            if (probe.container in caps.containers && CastRoute.Direct !in this) add(CastRoute.Direct)
        }
        return CastPlan(routes, number)
    }
}
