/*
 * Callback that asks the global search view model to retry.
 */
package com.telronix.desktop.ui

import com.telronix.ui.browse.GlobalSearchViewModel

internal class RetrySearchAction(
    private val search: GlobalSearchViewModel,
) : () -> Unit {
    override fun invoke() {
        search.retry()
    }
}
