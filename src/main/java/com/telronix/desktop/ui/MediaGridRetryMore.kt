/*
 * Wraps the held view model as a plain no-argument function; each invoke calls its retryMore once.
 */
package com.telronix.desktop.ui

import com.telronix.ui.browse.MediaListViewModel

/** Bound reference to [MediaListViewModel.retryMore]. */
class MediaGridRetryMore(private val model: MediaListViewModel) : () -> Unit {
    override fun invoke() {
        model.retryMore()
    }
}
