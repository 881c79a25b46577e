package com.telronix.desktop

import androidx.compose.ui.input.key.KeyEvent
import com.telronix.desktop.player.PlayerKeyRoute
import com.telronix.desktop.ui.ShellState

/** Keyboard handler. */
internal fun PreviewKeyHandler(shell: ShellState): (KeyEvent) -> Boolean = { e ->
    // The shell sees the key first; what it leaves unhandled goes to the player route.
    shell.onPreviewKey(e) || PlayerKeyRoute.onWindowKey(e)
}
