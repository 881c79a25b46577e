package com.telronix.desktop.ui

import androidx.lifecycle.viewmodel.CreationExtras
import com.telronix.ui.browse.AddChatsViewModel

/** View model initializer that builds the [AddChatsViewModel] with [create]. */
internal class AddChatsViewModelFactory(
    private val create: () -> AddChatsViewModel,
) : (CreationExtras) -> AddChatsViewModel {
    /**
     * Ignores the creation extras; each call simply delegates to create.
     */
    override fun invoke(initializer: CreationExtras): AddChatsViewModel = create()
}
