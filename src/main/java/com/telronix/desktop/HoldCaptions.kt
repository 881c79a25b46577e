package com.telronix.desktop

import androidx.compose.ui.window.FrameWindowScope
import com.telronix.desktop.os.UndecoratedFrame
import kotlinx.coroutines.delay

internal suspend fun holdCaptions(
    undecorated: Boolean,
    window: FrameWindowScope,
) {
    // Poll until the frame is displayable (at most 100 polls), then restore its caption styles.
    if (!undecorated) return
    repeat(100) {
        if (window.window.isDisplayable) return@repeat
        delay(50L)
    }
    // After at most 100 polls of 50 ms (about 5 s), this runs even if the frame is still not
    // displayable.
    UndecoratedFrame.restoreCaptionStyles(window.window)
    UndecoratedFrame.holdToWorkArea(window.window)
}
