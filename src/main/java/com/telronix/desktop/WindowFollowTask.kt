package com.telronix.desktop

import androidx.compose.ui.window.WindowState
import com.telronix.desktop.os.WindowMemory

private suspend fun WindowFollowTask(windowState: WindowState) {
    // This suspends for as long as WindowMemory.follow does.
    WindowMemory.follow(windowState)
}
