/*
 * Adapts the held view model to an (Int) -> Unit callback, passing each given topic straight to
 * selectTopic unchanged.
 */
package com.telronix.desktop.ui

import com.telronix.ui.browse.MediaListViewModel

/** Bound reference to [MediaListViewModel.selectTopic]. */
class MediaGridTopicSelector(private val model: MediaListViewModel) : (Int) -> Unit {
    override fun invoke(topic: Int) {
        model.selectTopic(topic)
    }
}
