package com.telronix.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import com.telronix.ui.onboarding.SetupStep

// In the narrow keyboard layout, after a frame moves focus to the back button when a
//  category is open, or back to the row of the category that was returned from.
suspend fun focusSettingsPage(
    wide: Boolean,
    keyboard: KeyboardFocus,
    open: SettingsCategory?,
    jumpTo: MutableState<SetupStep?>,
    backFocus: FocusRequester,
    returnTo: MutableState<SettingsCategory?>,
    categoryFocus: Map<SettingsCategory, FocusRequester>,
) {
    // Acts only in the narrow keyboard layout with no pending setup jump; otherwise focus is left
    // alone.
    if (!(!wide && keyboard.keyboard && jumpTo.value == null)) return
    // Waits one frame so newly composed requesters are attached before focus is requested.
    withFrameNanos { }
    // runCatching also absorbs a category with no requester in categoryFocus, since getValue
    // throws.
    if (open != null) runCatching { backFocus.requestFocus() }
    else returnTo.value?.let { cat -> runCatching { categoryFocus.getValue(cat).requestFocus() } }
}
