package com.telronix.desktop

import com.telronix.data.Thumbnails
import kotlinx.coroutines.flow.FlowCollector

/** Apply the "light thumbnails" setting whenever it changes. */
internal object ThumbnailsCollector : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // Each emission overwrites the shared flag, so the latest value wins.
        Thumbnails.light = value
    }
}
