package com.telronix.desktop.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.telronix.data.FreeUpReview
import com.telronix.ui.components.freeUpResult

/**
 * Runs the picked removals, then clears the busy flag, refreshes the view and reports
 * the result.
 */
internal suspend fun runFreeUpPicks(state: ShellState, picks: FreeUpReview.Picks, sections: List<FreeUpReview.Section>, sources: DownloadSources, toast: (String) -> Unit, freeUpBusy: MutableState<Boolean>, refresh: MutableIntState) {
    // Only the history and cached sources are handed to runFreeUp.
    val outcome = runFreeUp(
        state,
        picks,
        sections,
        sources.history,
        sources.cached,
    )
    // Busy is cleared and the view refreshed after all removals finish, before the result toast.
    freeUpBusy.value = false
    refresh.intValue++
    toast(freeUpResult(outcome))
}
