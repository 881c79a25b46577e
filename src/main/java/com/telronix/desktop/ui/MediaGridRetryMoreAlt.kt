/*
 * Adapts the held view model to a () -> Unit callback that calls retryMore on every invoke.
 */
package com.telronix.desktop.ui

import com.telronix.ui.browse.MediaListViewModel

/** Bound reference to [MediaListViewModel.retryMore]. */
class MediaGridRetryMoreAlt(private val model: MediaListViewModel) : () -> Unit {
    override fun invoke() {
        model.retryMore()
    }
}
