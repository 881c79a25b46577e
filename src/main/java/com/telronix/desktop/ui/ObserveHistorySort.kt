package com.telronix.desktop.ui

import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.drop

/**
 * Suspends until cancelled, because snapshotFlow never completes on its own.
 */
internal suspend fun observeHistorySort(state: ShellState) {
    // The current value is skipped so that only later changes are saved.
    snapshotFlow { state.historySort }.drop(1).collect(HistorySortSaver(state))
}
