package com.telronix.desktop.ui

import com.telronix.data.Td
import kotlinx.coroutines.CoroutineScope

/** Closes the player, then clears the media cache and the cold-start snapshots, ignoring failures. */
@Suppress("ConvertObjectToDataObject")
internal class ShellClearCache(
    private val state: ShellState,
    private val scope: CoroutineScope,
) {

    /**
     * Each step is wrapped on its own, so a failed cache clear still lets the snapshots be
     * cleared.
     */
    suspend operator fun invoke() {
        state.closePlayer()
        scope.runCatching { Td.clearMediaCache() }
        scope.runCatching { state.settings.clearColdStartSnapshots() }
    }
}
