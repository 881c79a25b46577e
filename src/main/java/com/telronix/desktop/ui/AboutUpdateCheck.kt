package com.telronix.desktop.ui

import androidx.compose.runtime.MutableState
import com.telronix.data.UpdateScheduler
import com.telronix.data.UpdateState
import com.telronix.data.Updates
import com.telronix.i18n.Messages

/** Manual update check: refresh, then decide exactly one outcome — the confirmation popup,
 *  an error toast, or the up-to-date toast. */
internal suspend fun checkForUpdates(
    updates: UpdateScheduler,
    state: ShellState,
    toast: (String) -> Unit,
    s: Messages,
    version: String,
    checking: MutableState<Boolean>,
) {
    // Cleared once the check returns and before any outcome is shown, so the popup or toast never
    // appears while the check still reads as running.
    updates.checkNow()
    checking.value = false
    // Decide from the state that is in effect after the check, not from anything captured at click time.
    when (val result = Updates.state.value) {
        is UpdateState.Available -> state.setUpdatePopup(true)
        is UpdateState.Failed -> { toast(result.message); Updates.dismiss() }
        else -> toast(s.settingsUpToDate(version))
    }
}
