package com.telronix.desktop.ui

import com.telronix.data.MediaItem

/**
 * Data class, so two requests with equal fields compare equal.
 */
data class PlayRequest(
    val item: MediaItem,
    // True = restart from 0; false = resume where left off.
    val startFromBeginning: Boolean,
    val chatTitle: String,
)
