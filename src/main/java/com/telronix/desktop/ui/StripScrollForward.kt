package com.telronix.desktop.ui

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.lazy.LazyListState

import com.telronix.ui.theme.Motion

// Animated scroll of the strip forward by one page.
internal suspend fun stripScrollForward(strip: LazyListState, page: () -> Float) {
    // A positive offset scrolls toward the end; near the last item it moves less than page().
    strip.animateScrollBy(page(), animationSpec = Motion.standard(400))
}
