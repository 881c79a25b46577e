/*
 * Hands the window state to WindowMemory.follow from a suspending task.
 */
package com.telronix.desktop

import androidx.compose.ui.window.WindowState
import com.telronix.desktop.os.WindowMemory

internal suspend fun WindowFollowTask(windowState: WindowState) {
    WindowMemory.follow(windowState)
}
