/*
 * Starts removal of one recent search on the given scope, so the suspend settings update does not
 * block the caller.
 */
package com.telronix.desktop.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RemoveRecentLauncher(
    private val scope: CoroutineScope,
    private val state: ShellState,
    private val recent: PaletteRow.Recent,
) : () -> Unit {
    override fun invoke() {
        scope.launch { removeRecentSearch(state, recent) }
    }
}
