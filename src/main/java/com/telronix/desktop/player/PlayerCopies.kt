/*
 * Immutable bundle of media copies and Telegram qualities with a playing string and quality
 * number, all defaulting to empty or zero.
 */
package com.telronix.desktop.player

import com.telronix.data.MediaItem
import com.telronix.data.TelegramQuality

internal data class PlayerCopies(
    val copies: List<MediaItem> = emptyList(),
    val playing: String = "",
    val qualities: List<TelegramQuality> = emptyList(),
    val playingQuality: Int = 0,
)
