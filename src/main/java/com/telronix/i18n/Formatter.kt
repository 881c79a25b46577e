package com.telronix.i18n

import java.text.NumberFormat
import java.util.Locale

/**
 * Numbers, sizes, speeds and language names, written the way the interface language writes them
 * (digit grouping, decimal mark, the space before "%").
 */
class Formatter(private val locale: Locale) {
    /** A whole number with this language's grouping: 12,345 in English, 12 345 in French. */
    fun number(value: Number): String = NumberFormat.getIntegerInstance(locale).format(value)

    /** A fraction from 0 to 1 as a whole percentage, sign included: 0.425 gives "42%". */
    fun percent(fraction: Number): String = NumberFormat.getPercentInstance(locale).format(fraction.toDouble())

    /**
     * A byte count in the largest unit that keeps it at 1 or more, 1024 to a step. One decimal
     * below 10 (1.5 GB), none above (250 MB), so the figure stays short.
     */
    fun size(bytes: Long): String {
        var value = bytes.coerceAtLeast(0).toDouble()
        var unit = 0
        while (value >= 1024 && unit < UNITS.lastIndex) {
            value /= 1024
            unit++
        }
        val digits = if (unit > 0 && value < 10) 1 else 0
        val format = NumberFormat.getNumberInstance(locale).apply {
            minimumFractionDigits = digits
            maximumFractionDigits = digits
        }
        return "${format.format(value)} ${UNITS[unit]}"
    }

    /** A transfer rate, such as "1.5 MB/s". */
    fun speed(bytesPerSecond: Long): String = "${size(bytesPerSecond)}/s"

    /**
     * The name of a track's language in the interface language, from an ISO 639 code as video
     * files carry it ("en", "eng", or the older "fre"/"ger" forms), or null for a code Java does
     * not know (or "und", "mis"...), which the caller then shows as is.
     */
    fun trackLanguage(code: String): String? {
        val raw = code.trim().lowercase().substringBefore('-').substringBefore('_')
        val lang = BIBLIOGRAPHIC[raw] ?: ISO3[raw] ?: raw
        if (lang.length !in 2..3) return null
        val name = Locale.forLanguageTag(lang).getDisplayLanguage(locale)
        if (name.isBlank() || name.equals(lang, ignoreCase = true)) return null
        return name.replaceFirstChar { it.titlecase(locale) }
    }

    private companion object {
        val UNITS = listOf("B", "KB", "MB", "GB", "TB")

        /** Three-letter codes (ISO 639-2/T) to the two-letter ones Java names best. */
        val ISO3: Map<String, String> by lazy {
            Locale.getISOLanguages().associateBy { Locale.forLanguageTag(it).isO3Language }
        }

        /** ISO 639-2/B codes that differ from the /T ones; Matroska files often use these. */
        val BIBLIOGRAPHIC = mapOf(
            "alb" to "sq", "arm" to "hy", "baq" to "eu", "bur" to "my", "chi" to "zh", "cze" to "cs",
            "dut" to "nl", "fre" to "fr", "geo" to "ka", "ger" to "de", "gre" to "el", "ice" to "is",
            "mac" to "mk", "mao" to "mi", "may" to "ms", "per" to "fa", "rum" to "ro", "slo" to "sk",
            "tib" to "bo", "wel" to "cy",
        )
    }
}
