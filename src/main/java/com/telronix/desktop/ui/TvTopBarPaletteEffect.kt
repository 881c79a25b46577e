package com.telronix.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState

/**
 * After the AI palette closes -> focus on [SEARCH]. Only when leaving; when the player is already
 * open, focus is not dragged out of it.
 */
@Composable
internal fun tvTopBarPaletteEffect(state: ShellState, paletteWasOpen: MutableState<Boolean>, bar: TvBarFocus) {
    LaunchedEffect(state.paletteOpen, state.nowPlaying) {
        if (paletteWasOpen.value && !state.paletteOpen && state.nowPlaying == null) {
            kotlin.runCatching { bar.search.requestFocus() }
        }
        // Stored even when the player blocks the move, so closing the player later never pulls
        // focus to search.
        paletteWasOpen.value = state.paletteOpen
    }
}
