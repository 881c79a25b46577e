/*
 * Forwards the query unchanged to state.settings.addRecentSearch and suspends until that call
 * returns.
 */
package com.telronix.desktop.ui

suspend fun addSearch(state: ShellState, query: String) = state.settings.addRecentSearch(query)
