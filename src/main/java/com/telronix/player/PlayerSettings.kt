package com.telronix.player

import com.telronix.i18n.L
import org.json.JSONObject
import java.util.Locale

/**
 * How subtitles are drawn. [scale] multiplies the renderer's default size; [color] is ARGB;
 * [backgroundOpacity] 0 draws no box behind the text; [marginPct] lifts the text from the bottom
 * edge by that share of the picture height.
 */
data class SubtitleStyle(
    val scale: Float = 1f,
    val color: Int = 0xFFFFFFFF.toInt(),
    val outline: Boolean = true,
    val backgroundOpacity: Float = 0f,
    val marginPct: Int = 5,
    val bold: Boolean = false,
) {
    /** "100% · outline", "120% · box 60%". */
    fun summary(): String = listOfNotNull(
        "${(scale * 100).toInt()}%",
        "outline".takeIf { outline },
        "box ${(backgroundOpacity * 100).toInt()}%".takeIf { backgroundOpacity > 0f },
        "bold".takeIf { bold },
    ).joinToString(" · ")

    internal fun json(): JSONObject = JSONObject().put("scale", scale.toDouble()).put("color", color)
        .put("outline", outline).put("background", backgroundOpacity.toDouble()).put("margin", marginPct).put("bold", bold)

    internal companion object {
        fun of(o: JSONObject) = SubtitleStyle(
            o.optDouble("scale", 1.0).toFloat(), o.optInt("color", 0xFFFFFFFF.toInt()), o.optBoolean("outline", true),
            o.optDouble("background", 0.0).toFloat(), o.optInt("margin", 5), o.optBoolean("bold"),
        )
    }
}

/** When subtitles come on by themselves. */
enum class SubtitleMode {
    Automatic, Always, ForcedOnly;

    val label: String get() = L.subtitleModeLabels[ordinal]
    val detail: String get() = L.subtitleModeDetails[ordinal]
}

/** The preferred audio and subtitle languages (ISO 639 codes); null picks automatically. */
data class TrackPreferences(
    val audioLanguage: String? = null,
    val subtitleLanguage: String? = null,
    val subtitlesOff: Boolean = false,
    val mode: SubtitleMode = SubtitleMode.Automatic,
) {
    /** The subtitle language's name, or "Automatic". */
    val subtitleSummary: String get() = subtitleLanguage?.let(TrackLanguages::name) ?: "Automatic"

    internal fun json(): JSONObject = JSONObject().put("audio", audioLanguage).put("subtitle", subtitleLanguage)
        .put("off", subtitlesOff).put("mode", mode.name)

    internal companion object {
        fun of(o: JSONObject) = TrackPreferences(
            o.optString("audio").ifEmpty { null }, o.optString("subtitle").ifEmpty { null }, o.optBoolean("off"),
            runCatching { SubtitleMode.valueOf(o.getString("mode")) }.getOrDefault(SubtitleMode.Automatic),
        )
    }
}

/** The languages offered in the track settings. */
object TrackLanguages {
    private val CODES = listOf(
        "ar", "bn", "cs", "da", "de", "el", "en", "es", "fa", "fi", "fr", "he", "hi", "hu", "id", "it", "ja",
        "ko", "ml", "ms", "nl", "no", "pl", "pt", "ro", "ru", "sv", "ta", "te", "th", "tr", "uk", "vi", "zh",
    )

    /** Codes sorted by their name in the interface language. */
    fun choices(): List<String> = CODES.sortedBy { name(it) }

    /** "ja" gives "Japanese" (in the default locale's words); an unknown code comes back as is. */
    fun name(code: String): String =
        Locale.forLanguageTag(code).getDisplayLanguage(Locale.getDefault())
            .ifBlank { code }.replaceFirstChar { it.titlecase(Locale.getDefault()) }
}

/**
 * The pointer and touch preferences of the player: how long the controls stay after the last
 * movement, the speed while a button is held, and the share of the width at each edge that
 * double-taps seek in.
 */
data class TouchPrefs(
    val controlsTimeoutMs: Long = 3_000L,
    val holdSpeed: Float = 2f,
    val edgePct: Float = 0.3f,
    val seekStepMs: Long = 10_000L,
    val swipeSeek: Boolean = true,
    val rewindOnResume: Boolean = true,
    val autoplayNext: Boolean = true,
    val rememberPosition: Boolean = true,
    val touchscreenMode: Boolean = false,
) {
    internal fun json(): JSONObject = JSONObject().put("timeout", controlsTimeoutMs).put("hold", holdSpeed.toDouble())
        .put("edge", edgePct.toDouble()).put("seek", seekStepMs).put("swipe", swipeSeek).put("rewind", rewindOnResume)
        .put("autoplay", autoplayNext).put("remember", rememberPosition).put("touch", touchscreenMode)

    companion object {
        val TIMEOUT_CHOICES_MS: List<Long> = listOf(1_500L, 3_000L, 5_000L, 10_000L, 30_000L)
        val CONTROLS_TIMEOUT_CHOICES_MS: List<Long> = TIMEOUT_CHOICES_MS
        val HOLD_CHOICES: List<Float> = listOf(0.5f, 1.5f, 2f, 3f)

        fun timeoutLabel(ms: Long): String =
            if (ms % 1000 == 0L) "${ms / 1000} s" else String.format(Locale.ROOT, "%.1f s", ms / 1000.0)

        fun holdLabel(speed: Float): String =
            if (speed % 1f == 0f) "${speed.toInt()}×" else String.format(Locale.ROOT, "%.1f×", speed)

        /**
         * The choice one step from [current] in [direction]; a value between choices steps to
         * the neighbour on that side, and the ends hold.
         */
        fun step(choices: List<Long>, current: Long, direction: Int): Long =
            if (direction > 0) choices.firstOrNull { it > current } ?: choices.last()
            else choices.lastOrNull { it < current } ?: choices.first()

        internal fun of(o: JSONObject) = TouchPrefs(
            o.optLong("timeout", 3_000L), o.optDouble("hold", 2.0).toFloat(), o.optDouble("edge", 0.3).toFloat(),
            o.optLong("seek", 10_000L), o.optBoolean("swipe", true), o.optBoolean("rewind", true),
            o.optBoolean("autoplay", true), o.optBoolean("remember", true), o.optBoolean("touch"),
        )
    }
}

/** How the picture fills the window; [ratio] forces an aspect, null keeps the source's. */
enum class VideoScale(val ratio: Double?) {
    Fit(null), Crop(null), Stretch(null), Wide(16.0 / 9), Standard(4.0 / 3),
}
