package com.telronix.desktop.ui

import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.DisposableEffectResult
import com.telronix.ui.browse.MediaListViewModel

// Saves the grid's scroll position in the view model when the effect is disposed.
class ScrollMemorizer(
    model: MediaListViewModel,
    private val grid: LazyGridState,
) : DisposableEffectResult {
    private val model = model
    override fun dispose() {
        // Read at dispose time, so the saved index and offset are the grid's last position before
        // leaving composition.
        model.rememberScroll(grid.firstVisibleItemIndex, grid.firstVisibleItemScrollOffset)
    }
}
