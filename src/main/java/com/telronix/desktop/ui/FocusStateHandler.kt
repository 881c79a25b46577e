package com.telronix.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusState

/** Mirrors the row's focus onto its [focused] flag. */
private class FocusStateHandler(private val focused: MutableState<Boolean>) : (FocusState) -> Unit {
    override fun invoke(state: FocusState) {
        // isFocused is false when only a child holds focus.
        focused.value = state.isFocused
    }
}
