package com.telronix.desktop

import androidx.compose.material3.ColorScheme
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.window.FrameWindowScope
import com.telronix.desktop.os.WindowsTitleBar
import kotlinx.coroutines.delay

internal suspend fun TitleBarTask(
    undecorated: Boolean,
    windowScope: FrameWindowScope,
    colors: ColorScheme
) {
    // Only a decorated window has a system title bar to color; wait until it is displayable.
    if (undecorated) return
    // Waits at most 100 × 50 ms = 5 s; once displayable, the remaining iterations skip the delay.
    repeat(100) {
        if (windowScope.window.isDisplayable) return@repeat
        delay(50)
    }
    // A background luminance below 0.5 selects a dark title bar. Masking with 0xFFFFFF drops the
    // alpha byte and keeps RGB, for example 0xFF1E1E1E becomes 0x1E1E1E.
    WindowsTitleBar.apply(
        windowScope.window,
        colors.background.luminance() < 0.5f,
        colors.background.toArgb() and 0xFFFFFF,
        colors.onBackground.toArgb() and 0xFFFFFF
    )
}
