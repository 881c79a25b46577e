package com.telronix.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos

/**
 * After leaving the CHOOSE CHATS sub-screen, focus returns to [CHOOSE CHATS], but only if the
 * sub-screen was opened from that button. Focus is requested one frame later.
 */
@Composable
internal fun tvTopBarChooseChatsEffect(chooseChatsOpen: Boolean, bar: TvBarFocus, chooseChatsWasOpen: MutableState<Boolean>) {
    LaunchedEffect(chooseChatsOpen) {
        if (chooseChatsWasOpen.value && !chooseChatsOpen && bar.chooseChatsPressed) {
            // Cleared before waiting, so one press restores focus at most once.
            bar.chooseChatsPressed = false
            // If chooseChatsOpen changes during this frame wait, the effect is cancelled and no
            // focus is requested.
            withFrameNanos { }
            kotlin.runCatching { bar.chooseChats.requestFocus() }
        }
        chooseChatsWasOpen.value = chooseChatsOpen
    }
}
