/*
 * Delegates to state.settings.clearRecentSearches and suspends the caller until that call
 * completes.
 */
package com.telronix.desktop.ui

suspend fun clearRecentSearches(state: ShellState) = state.settings.clearRecentSearches()
