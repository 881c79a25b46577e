package com.telronix.desktop.ui

import androidx.compose.runtime.DisposableEffectResult
import com.telronix.ui.browse.ChatListViewModel

/** Resets [chats] when the effect leaves the composition. */
internal class ChatsResetEffect(
    private val chats: ChatListViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        // Also runs when the effect's keys change, before it restarts.
        chats.reset()
    }
}
