package com.telronix.cast

/**
 * One `EXT-X-MEDIA` entry of the master playlist the cast server writes: an audio rendition
 * per sound track ([trackNumber] as in [MediaProbe.Audio]) or a subtitle rendition, [fileId]
 * being the id of the subtitle file it came from.
 */
data class HlsRendition(
    val kind: Kind,
    val uri: String,
    val name: String,
    val language: String?,
    val trackNumber: Int? = null,
    val isDefault: Boolean = false,
    val fileId: Long? = null,
) {
    enum class Kind { Audio, Text }
}

/**
 * Pairs the renditions of our master playlist with the tracks a Cast receiver reports for it,
 * so a chosen sound or subtitle track becomes the receiver's track id. A receiver names each
 * track by the URI it was loaded from, as written or made absolute; when it gives no URI the
 * name and language are used.
 */
object HlsTrackMatch {
    data class Offer(val rendition: HlsRendition, val selected: Boolean)

    fun match(renditions: List<HlsRendition>, tracks: List<RemoteTrack>): Map<HlsRendition, RemoteTrack?> {
        val free = tracks.toMutableList()
        fun take(r: HlsRendition, test: (RemoteTrack) -> Boolean): RemoteTrack? =
            free.firstOrNull { it.type == typeOf(r) && test(it) }?.also { free.remove(it) }
        val byUri = renditions.associateWith { r ->
            take(r) { t -> t.trackContentId?.let { it == r.uri || it.endsWith("/" + r.uri.substringAfterLast('/')) } == true }
        }
        return byUri.mapValues { (r, t) ->
            t ?: take(r) { it.trackContentId.isNullOrBlank() && it.name == r.name && it.language == r.language }
        }
    }

    /** The audio rendition the receiver is playing now. */
    fun playing(renditions: List<HlsRendition>, tracks: List<RemoteTrack>, activeIds: List<Long>): HlsRendition? =
        match(renditions, tracks).entries.firstOrNull { (r, t) ->
            r.kind == HlsRendition.Kind.Audio && t != null && t.trackId in activeIds
        }?.key

    /**
     * After a load: the [chosen] rendition when the receiver has it, else the one it plays.
     */
    fun settle(
        chosen: HlsRendition?,
        renditions: List<HlsRendition>,
        tracks: List<RemoteTrack>,
        activeIds: List<Long>,
    ): HlsRendition? {
        if (chosen != null && match(renditions, tracks)[chosen] != null) return chosen
        return playing(renditions, tracks, activeIds) ?: chosen
    }

    /**
     * The active track ids to send: [current] less its sound and subtitle tracks, plus the
     * receiver's tracks for [audio] and [text]. An audio rendition the receiver lacks keeps the
     * sound it has; a null [text] turns subtitles off.
     */
    fun activeIds(
        matches: Map<HlsRendition, RemoteTrack?>,
        tracks: List<RemoteTrack>,
        current: List<Long>,
        audio: HlsRendition?,
        text: HlsRendition?,
    ): List<Long> {
        val typeById = tracks.associate { it.trackId to it.type }
        val audioId = audio?.let { matches[it]?.trackId }
        return current.filter { id ->
            when (typeById[id]) {
                RemoteTrack.Type.Text -> false
                RemoteTrack.Type.Audio -> audioId == null
                else -> true
            }
        } + listOfNotNull(audioId, text?.let { matches[it]?.trackId })
    }

    /** The sound tracks to offer, the [chosen] one (or else the playing one) selected. */
    fun audioOffers(
        renditions: List<HlsRendition>,
        tracks: List<RemoteTrack>,
        activeIds: List<Long>,
        chosen: HlsRendition?,
    ): List<Offer> {
        val selected = chosen ?: playing(renditions, tracks, activeIds)
        return renditions.filter { it.kind == HlsRendition.Kind.Audio }.map { Offer(it, it == selected) }
    }

    /** The audio rendition for sound track [id], preferring one the receiver has. */
    fun renditionFor(id: Int, renditions: List<HlsRendition>, tracks: List<RemoteTrack>): HlsRendition? {
        val candidates = renditions.filter { it.kind == HlsRendition.Kind.Audio && it.trackNumber == id }
        val matched = match(renditions, tracks)
        return candidates.firstOrNull { matched[it] != null } ?: candidates.firstOrNull()
    }

    private fun typeOf(r: HlsRendition) =
        if (r.kind == HlsRendition.Kind.Audio) RemoteTrack.Type.Audio else RemoteTrack.Type.Text
}
