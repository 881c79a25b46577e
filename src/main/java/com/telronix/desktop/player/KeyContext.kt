package com.telronix.desktop.player

/**
 * Focus/platform context a player key needs in order to decide what it means.
 */
data class KeyContext(
    val fullscreen: Boolean = false,
    /** Whether playback is at normal rate. */
    val speedIsNormal: Boolean = true,
    val mac: Boolean = false,
    val tv: Boolean = false,
)
