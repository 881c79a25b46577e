package com.telronix.ui.components

import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import com.telronix.data.MediaItem
import com.telronix.data.PlaybackWarmup
import kotlinx.coroutines.delay

/** How long the pointer or focus rests on a card before its stream is warmed. */
private const val INTENT_MS = 350L

/**
 * Warms [item]'s stream ([PlaybackWarmup]) once the pointer or focus has rested on this element
 * for a moment, so a click that follows finds the first bytes loading. A null item does nothing.
 */
fun Modifier.warmUpOnIntent(item: MediaItem?): Modifier = if (item == null) this else composed {
    val hover = remember { MutableInteractionSource() }
    val hovered by hover.collectIsHoveredAsState()
    var focused by remember { mutableStateOf(false) }
    // Restarts on every change, so passing over a card on the way elsewhere warms nothing.
    LaunchedEffect(item.id, hovered || focused) {
        if (hovered || focused) {
            delay(INTENT_MS)
            PlaybackWarmup.warm(item)
        }
    }
    hoverable(hover).onFocusChanged { focused = it.hasFocus }
}
