/*
 * Raises and focuses the frame once per fullscreen toggle. fullscreenSeen holds the last state it
 * handled, so calls where the state has not changed return at once.
 */
package com.telronix.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope
import com.telronix.desktop.os.WindowKeyFocus
import com.telronix.desktop.ui.ShellState
import kotlinx.coroutines.delay

internal suspend fun focusWindowOnFullscreenChange(
    shell: ShellState,
    window: FrameWindowScope,
    fullscreenSeen: MutableState<Boolean>,
) {
    if (fullscreenSeen.value == shell.fullscreen) return
    fullscreenSeen.value = shell.fullscreen
    // Waits 250 ms for the window to settle before raising and focusing it.
    delay(250L)
    if (!window.window.isShowing) return
    if (!window.window.isActive) window.window.toFront()
    WindowKeyFocus.focus(window.window)
}
