/*
 * Deletes the recent row's query from the shell's stored settings.
 */
package com.telronix.desktop.ui

internal suspend fun removeRecentSearch(
    state: ShellState,
    r: PaletteRow.Recent,
) {
    state.settings.removeRecentSearch(r.query)
}
