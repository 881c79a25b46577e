/*
 * Passes the query unchanged to settings.addRecentSearch and returns its result.
 */
package com.telronix.desktop.ui

private suspend fun saveRecentSearch(state: ShellState, query: String) = state.settings.addRecentSearch(query)
