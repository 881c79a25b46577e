package com.telronix.data

import com.telronix.i18n.L
import org.json.JSONObject
import java.util.Locale

/** The colour theme. [System] follows the computer's light or dark mode. */
enum class ThemeChoice(val offersPureBlack: Boolean) {
    System(true), Light(false), Dark(true);

    // Read from the interface language each time, in the order of the entries.
    val label: String get() = L.themeLabels[ordinal]
    val description: String get() = L.themeDetails[ordinal]

    companion object {
        val default = System
    }
}

/** The preset accent colours, as ARGB. A custom colour is stored apart from these. */
enum class Accent(val argb: Long) {
    Blue(0xFF4C8DFF), Teal(0xFF1FB5A8), Green(0xFF3DB86B), Amber(0xFFF0A020),
    Red(0xFFE5484D), Pink(0xFFE0609A), Purple(0xFF8E6CF0);

    companion object {
        val default = Blue
    }
}

/** The app-wide typeface. */
enum class AppTypeface {
    Default, System, Readable, Mono;

    val label: String get() = L.typefaceLabels[ordinal]

    companion object {
        val default = Default
    }
}

/** The interface size; [factor] multiplies the system density. */
enum class UiScale(val factor: Float) {
    Small(0.9f), Normal(1f), Large(1.15f), Larger(1.3f);

    companion object {
        val default = Normal
    }
}

/**
 * The appearance group as it stood before "Reset to defaults", so the reset can be undone.
 */
data class AppearanceSnapshot(
    val theme: ThemeChoice,
    val pureBlack: Boolean,
    val accent: Accent,
    val customAccent: Int?,
    val typeface: AppTypeface,
    val highContrast: Boolean,
    val uiScale: UiScale,
    val compactNav: Boolean,
)

/** Effects for slow machines: fewer animations and smaller thumbnails. Setup recommends them. */
data class LightSettings(val reducedMotion: Boolean = false, val lightThumbnails: Boolean = false)

/** Which rows Home shows. */
data class HomeLayout(
    val carousel: Boolean = true,
    val continueWatching: Boolean = true,
    val recentlyAdded: Boolean = true,
    val starredRows: Boolean = true,
) {
    /** Every row is off, so Home has nothing to wait for. */
    val allOff: Boolean get() = !carousel && !continueWatching && !recentlyAdded && !starredRows

    internal fun json() = JSONObject().put("carousel", carousel).put("continue", continueWatching)
        .put("recent", recentlyAdded).put("starred", starredRows)

    internal companion object {
        fun of(o: JSONObject) = HomeLayout(
            o.optBoolean("carousel", true), o.optBoolean("continue", true),
            o.optBoolean("recent", true), o.optBoolean("starred", true),
        )
    }
}

/**
 * The library's file-size filter: videos smaller than the minimum or larger than the maximum are
 * hidden. The limits move along fixed notches, finer at small sizes.
 */
object SizeFilter {
    private const val MIB = 1024L * 1024
    private const val GIB = 1024L * MIB
    const val DEFAULT_MIN = 400L * MIB
    const val DEFAULT_MAX = 8L * GIB

    /** 0 (no minimum) … 64 GiB. */
    val NOTCHES: List<Long> = listOf(0L, 50 * MIB, 100 * MIB, 200 * MIB, 300 * MIB, 400 * MIB, 500 * MIB, 700 * MIB) +
        listOf(1L, 2, 3, 4, 6, 8, 12, 16, 24, 32, 64).map { it * GIB }

    /**
     * The next notch above ([direction] > 0) or below [bytes]; a value between notches moves to
     * the neighbour on that side, and the ends hold.
     */
    fun step(bytes: Long, direction: Int): Long =
        if (direction > 0) NOTCHES.firstOrNull { it > bytes } ?: NOTCHES.last()
        else NOTCHES.lastOrNull { it < bytes } ?: NOTCHES.first()

    /** A minimum never passes the maximum. */
    fun clampMin(min: Long, max: Long): Long = min.coerceAtMost(max)

    /** A maximum never drops below the minimum. */
    fun clampMax(max: Long, min: Long): Long = max.coerceAtLeast(min)

    fun isDefault(min: Long, max: Long): Boolean = min == DEFAULT_MIN && max == DEFAULT_MAX

    /** "400 MB", "1.5 GB"; 0 reads as "Any". */
    fun label(bytes: Long): String = when {
        bytes <= 0 -> "Any"
        bytes < GIB -> "${bytes / MIB} MB"
        bytes % GIB == 0L -> "${bytes / GIB} GB"
        else -> String.format(Locale.ROOT, "%.1f GB", bytes.toDouble() / GIB)
    }

    /** Both limits in one line, e.g. "400 MB – 8 GB". */
    fun describe(min: Long, max: Long): String = "${label(min)} – ${label(max)}"
}

/** Which videos a chat's grid shows. Stored per chat. */
enum class VideoFilter { All, Unwatched, InProgress, Watched }

/** The order of a chat's grid. Stored per chat. */
enum class VideoSort { Newest, Oldest, Name, Largest, Longest }

/** The order of global search results. */
enum class SearchSort {
    BestMatch, Newest, Largest, Longest;

    fun getLabel(): String = L.searchSortLabels[ordinal]
}

/** The kinds of notification the user can switch on or off. */
enum class Notice(val defaultOn: Boolean) {
    Downloads(true), NewEpisodes(true), NewVideos(false), MissingPieces(true),
    UpdateReady(true), Support(true), LowStorage(true),
}

/** How far playback steps back when resuming from a saved position. */
object ResumeRewind {
    val CHOICES_MS: List<Long> = listOf(0L, 3_000L, 5_000L, 10_000L, 30_000L)

    fun label(ms: Long): String = if (ms <= 0) "Off" else "${ms / 1000} s"
}

/**
 * A series whose audio and subtitle languages the player learnt from the viewer's picks.
 * [key] is the series key the player matches episodes by.
 */
data class LearntSeries(
    val key: String,
    val name: String,
    val audioLanguage: String? = null,
    val subtitleLanguage: String? = null,
    val subtitlesOff: Boolean = false,
) {
    /** "Audio: ja · Subtitles: en". */
    fun line(): String = listOfNotNull(
        audioLanguage?.let { "${L.playerMenuAudio}: $it" },
        if (subtitlesOff) "${L.playerMenuSubtitles}: ${L.commonOff.lowercase()}" else subtitleLanguage?.let { "${L.playerMenuSubtitles}: $it" },
    ).joinToString(" · ")

    internal fun json() = JSONObject().put("key", key).put("name", name).put("audio", audioLanguage)
        .put("subtitle", subtitleLanguage).put("subsOff", subtitlesOff)

    internal companion object {
        fun of(o: JSONObject) = LearntSeries(
            o.getString("key"), o.optString("name"), o.stringOrNull("audio"),
            o.stringOrNull("subtitle"), o.optBoolean("subsOff"),
        )
    }
}
