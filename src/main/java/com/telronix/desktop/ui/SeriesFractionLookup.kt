package com.telronix.desktop.ui

import com.telronix.data.MediaItem
import com.telronix.ui.browse.SeriesWatch

/**
 * Watch fraction for an item, or null when the item has no watch point.
 */
private class SeriesFractionLookup(
    private val watch: SeriesWatch,
) : (MediaItem) -> Float? {
    /**
     * A missing watch point gives null, not a zero fraction.
     */
    override fun invoke(item: MediaItem): Float? = watch.point(item)?.fraction
}
