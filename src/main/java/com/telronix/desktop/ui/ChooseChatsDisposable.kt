package com.telronix.desktop.ui

import androidx.compose.runtime.DisposableEffectResult

/** Disallows choosing chats once the effect is disposed. */
internal class ChooseChatsDisposable(
    private val shell: ShellState,
) : DisposableEffectResult {
    override fun dispose() {
        // Runs on key changes too, not only on leaving composition.
        shell.chooseChatsAllowed = false
    }
}
