package com.telronix.desktop.ui

import com.telronix.data.Failures

/** Persist the minimum size, surfacing any failure. */
suspend fun saveMinSize(state: ShellState, clamped: Long, toast: (String) -> Unit) {
    try {
        state.settings.setMinSizeBytes(clamped)
    } catch (problem: Throwable) {
        // Failures are shown as a toast and not rethrown, so the caller carries on.
        toast(Failures.humanise(problem))
    }
}
