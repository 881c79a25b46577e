package com.telronix.desktop.player

import com.telronix.i18n.L

data class MediaTrack(
    val id: Int,
    val type: TrackType,
    val title: String?,
    val language: String?,
    val codec: String?,
    val channels: Int?,
    val selected: Boolean,
    val isDefault: Boolean,
    val external: Boolean,
    val forced: Boolean = false,
) {
    /**
     * The label shown in the track menus: title and language name, falling
     * back to the track number, followed by codec and channel layout.
     */
    val label: String
        get() {
            val name = title?.takeIf { it.isNotBlank() }
            // "und" marks an undetermined language and is treated like no language.
            val language = language
                ?.takeIf { it.isNotBlank() && it != "und" }
                ?.let(::languageName)

            val main = (name?.let { listOf(it) } ?: emptyList())
                .plus(language)
                .filterNotNull()
                .distinct()
                .joinToString(" · ")
                .ifBlank { L.playerTrackNumber(id.toString()) }

            val details = listOfNotNull(
                codec?.takeIf { it.isNotBlank() },
                channels?.takeIf { it > 0 }?.let(::channelLabel),
            ).joinToString(" ")

            // Title "Director", language "English", codec "aac" and 6 channels give "Director ·
            // English (aac 5.1)".
            return if (details.isBlank()) main else "$main ($details)"
        }

    /**
     * The language name in the UI's language; a code the formatter does not
     * know is shown as is.
     */
    private fun languageName(code: String): String =
        L.messages.formatter.trackLanguage(code) ?: code

    /**
     * Common channel counts get their names; anything else is shown as a count.
     */
    private fun channelLabel(channels: Int): String = when (channels) {
        1 -> L.playerChannelsMono
        2 -> L.playerChannelsStereo
        6 -> "5.1"
        8 -> "7.1"
        else -> L.playerChannelsCount("$channels")
    }
}
