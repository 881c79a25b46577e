/*
 * Applies the shell's fullscreen flag to the window. Native fullscreen is tried first; otherwise
 * the Compose placement is switched, and the placement it had before is kept in beforeFullscreen
 * for the way back.
 */
package com.telronix.desktop

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState
import com.telronix.desktop.os.NativeFullscreen
import com.telronix.desktop.os.WindowMemory
import com.telronix.desktop.ui.ShellState

internal fun syncFullscreen(
    shell: ShellState,
    nativeFullscreen: NativeFullscreen,
    windowState: WindowState,
    beforeFullscreen: MutableState<WindowPlacement>,
) {
    WindowMemory.freeze(WindowMemory.Hold.Fullscreen, shell.fullscreen)
    // When the native fullscreen handles the change, the Compose placement is left alone.
    if (nativeFullscreen.set(shell.fullscreen)) return
    if (shell.fullscreen && windowState.placement != WindowPlacement.Fullscreen) {
        // Saved only when entering, so a repeat call made while already fullscreen cannot
        // overwrite it with Fullscreen itself.
        beforeFullscreen.value = windowState.placement
        windowState.placement = WindowPlacement.Fullscreen
    } else if (!shell.fullscreen && windowState.placement == WindowPlacement.Fullscreen) {
        // Example: a Maximized window goes Fullscreen and, once the flag clears, returns to
        // Maximized.
        windowState.placement = beforeFullscreen.value
    }
}
