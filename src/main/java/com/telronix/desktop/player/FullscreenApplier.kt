package com.telronix.desktop.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowState

import com.telronix.desktop.os.NativeFullscreen

// Apply fullscreen to the real window: the native path first, else AWT placement.

internal fun applyFullscreen(
    nativeFullscreen: NativeFullscreen,
    windowState: WindowState,
    fullscreen: MutableState<Boolean>,
) {
    // When the native call reports true, AWT placement is left untouched.
    if (nativeFullscreen.set(fullscreen.value)) return
    // Leaving fullscreen always sets Floating placement.
    windowState.placement = if (fullscreen.value) {
        WindowPlacement.Fullscreen
    } else {
        WindowPlacement.Floating
    }
}
