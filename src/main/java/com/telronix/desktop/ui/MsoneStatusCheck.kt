package com.telronix.desktop.ui

import androidx.compose.runtime.MutableState

import com.telronix.online.OnlineSubtitles
import com.telronix.online.OnlineWords

/** Refreshes the msone status, clears the checking flag, and says what the state means. */
private suspend fun msoneStatusCheck(online: OnlineSubtitles, toast: (String) -> Unit, checking: MutableState<Boolean>) {
    val status = online.msoneStatus(refresh = true)
    // Cleared only after the refresh returns; if msoneStatus throws, the flag stays set.
    checking.value = false
    toast(OnlineWords.msoneState(status.state))
}
