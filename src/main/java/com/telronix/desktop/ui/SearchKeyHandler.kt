package com.telronix.desktop.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * The search bar field: Down moves on to the results, Enter submits the query,
 * while Escape clears the query first and closes the bar on the second press.
 */
internal class SearchKeyHandler(
    private val onSearchDown: () -> Unit,
    private val onSubmit: (String) -> Unit,
    private val query: String,
    private val onQuery: (String) -> Unit,
    private val onCloseSearch: () -> Unit,
) : (KeyEvent) -> Boolean {
    /**
     * query is fixed at construction. A handler built for an older query submits or clears that
     * older text.
     */
    override fun invoke(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            // An empty query is submitted too.
            Key.Enter, Key.NumPadEnter -> {
                onSubmit(query)
                true
            }
            Key.DirectionDown -> {
                onSearchDown()
                true
            }
            Key.Escape -> {
                // First Escape clears a non-empty query and second closes. An empty query closes
                // at once.
                if (query.isNotEmpty()) onQuery("") else onCloseSearch()
                true
            }
            else -> false
        }
    }
}
