/*
 * When fullscreen start is requested, waits for the window to become displayable, then sets the
 * shell fullscreen.
 */
package com.telronix.desktop

import androidx.compose.ui.window.FrameWindowScope
import com.telronix.desktop.ui.ShellState
import kotlinx.coroutines.delay

internal suspend fun FullscreenTask(
    startFullscreen: Boolean,
    shell: ShellState,
    windowScope: FrameWindowScope
) {
    if (!startFullscreen) return
    repeat(100) {
        // return@repeat only skips this pass's 50 ms delay, so after display the remaining passes
        // run without waiting.
        if (windowScope.window.isDisplayable) return@repeat
        delay(50)
    }
    shell.fullscreen = true
}
