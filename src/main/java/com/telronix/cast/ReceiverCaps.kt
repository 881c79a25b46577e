package com.telronix.cast

/** Whether a receiver plays a format. */
enum class Support { Yes, No }

/**
 * What a receiver plays: containers, codecs (the names [MediaProbe] gives) and the largest
 * picture, plus whether it takes HLS.
 */
data class ReceiverCaps(
    val containers: Set<String>,
    val video: Set<String>,
    val audio: Set<String>,
    val maxWidth: Int = 1920,
    val maxHeight: Int = 1080,
    val hls: Boolean = false,
) {
    companion object {
        /** The Default Media Receiver's formats on any Cast device. */
        private val CAST = ReceiverCaps(
            containers = setOf("mp4", "webm"),
            video = setOf("h264", "vp8"),
            audio = setOf("aac", "mp3", "opus", "vorbis", "flac", "pcm"),
            hls = true,
        )

        /**
         * Caps by the model name a Cast device announces (`md`). Models that decode 4K and HEVC
         * are named; everything else, TVs with Cast built in included, gets the 1080p H.264 set
         * every Cast receiver plays.
         */
        fun forModel(model: String): ReceiverCaps {
            val m = model.lowercase()
            return when {
                "ultra" in m || "google tv" in m || "shield" in m ->
                    CAST.copy(video = CAST.video + setOf("hevc", "vp9"), maxWidth = 3840, maxHeight = 2160)
                // The hubs' screens are small, and so is what they decode.
                "hub" in m -> CAST.copy(video = CAST.video + "vp9", maxWidth = 1280, maxHeight = 720)
                else -> CAST
            }
        }
    }
}
