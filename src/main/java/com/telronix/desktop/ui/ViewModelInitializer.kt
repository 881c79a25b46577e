package com.telronix.desktop.ui

import androidx.lifecycle.viewmodel.CreationExtras
import com.telronix.ui.browse.MediaListViewModel

// View-model initializer that ignores the creation extras and delegates to `create`.
class ViewModelInitializer(
    private val create: () -> MediaListViewModel,
) : (CreationExtras) -> MediaListViewModel {
    /**
     * Extras are never read; every call simply returns what create yields.
     */
    override fun invoke(
        extras: CreationExtras,
    ): MediaListViewModel = create()
}
