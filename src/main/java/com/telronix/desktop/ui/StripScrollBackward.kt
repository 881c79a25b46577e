package com.telronix.desktop.ui

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListState

import com.telronix.ui.theme.Motion

// Animated scroll of the strip back by one page.
internal suspend fun stripScrollBackward(strip: LazyListState, page: () -> Float) {
    // page() is read on each call; negating it scrolls toward the first item, stopping at the
    // start.
    strip.animateScrollBy(-page(), animationSpec = Motion.standard(400))
}
