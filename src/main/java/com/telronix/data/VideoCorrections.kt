package com.telronix.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

/**
 * A poster the viewer chose for a work from the online matches: the TMDB entry and, when it has
 * one, the backdrop that goes with it.
 */
data class PosterPick(
    val tmdbId: Int,
    val show: Boolean,
    val title: String,
    val year: Int = 0,
    val posterPath: String? = null,
    val backdrop: Backdrop? = null,
) {
    /** A backdrop picture, from a show's or a film's images. */
    data class Backdrop(val show: Boolean, val path: String)

    internal fun json(): JSONObject = JSONObject().put("tmdb", tmdbId).put("show", show).put("title", title)
        .put("year", year).put("poster", posterPath)
        .put("backdrop", backdrop?.let { JSONObject().put("show", it.show).put("path", it.path) })

    internal companion object {
        fun of(o: JSONObject) = PosterPick(
            o.getInt("tmdb"), o.optBoolean("show"), o.optString("title"), o.optInt("year"), o.stringOrNull("poster"),
            o.optJSONObject("backdrop")?.let { Backdrop(it.optBoolean("show"), it.getString("path")) },
        )
    }
}

/**
 * What the viewer corrected about one file: kept as its own film ([separate]) rather than joined
 * with its copies, renamed ([title]), given a poster ([pick]) or marked as wrongly matched.
 */
data class VideoCorrection(
    val separate: Boolean = false,
    val title: String? = null,
    val pick: PosterPick? = null,
    val wrongMatch: Boolean = false,
) {
    /** A wrong match also drops a poster picked from that match. */
    fun withWrongMatch(flag: Boolean): VideoCorrection = copy(wrongMatch = flag, pick = if (flag) null else pick)

    /** Nothing corrected; such an entry is not stored. */
    val isEmpty: Boolean get() = this == VideoCorrection()

    internal fun json(): JSONObject = JSONObject().put("separate", separate).put("title", title)
        .put("pick", pick?.json()).put("wrong", wrongMatch)

    internal companion object {
        fun of(o: JSONObject) = VideoCorrection(
            o.optBoolean("separate"), o.stringOrNull("title"),
            o.optJSONObject("pick")?.let { PosterPick.of(it) }, o.optBoolean("wrong"),
        )
    }
}

/**
 * The corrections in force, by progress key ("chatId:messageId"), for the screens that show
 * titles. [SettingsStore] owns and stores them and publishes every change here.
 */
object VideoCorrections {
    private val current = MutableStateFlow<Map<String, VideoCorrection>>(emptyMap())
    val state: StateFlow<Map<String, VideoCorrection>> = current.asStateFlow()

    /** The files a correction of [item] covers: every copy of the work, or the file alone. */
    fun filesOf(item: MediaItem): List<MediaItem> = item.versions.ifEmpty { listOf(item) }

    internal fun publish(corrections: Map<String, VideoCorrection>) {
        current.value = corrections
    }
}
