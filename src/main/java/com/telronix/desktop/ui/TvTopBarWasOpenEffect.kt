package com.telronix.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState

/**
 * After the profile drawer closes, focus returns to the picture toggle.
 * Only when leaving "profileOpen".
 */
@Composable
internal fun tvTopBarWasOpenEffect(state: ShellState, wasOpen: MutableState<Boolean>, bar: TvBarFocus) {
    LaunchedEffect(state.profileOpen) {
        if (wasOpen.value && !state.profileOpen) kotlin.runCatching { bar.picture.requestFocus() }
        // Stored after the check, so only a change from open to closed moves focus.
        wasOpen.value = state.profileOpen
    }
}
