package com.telronix.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

/**
 * Creates/restores a [ViewModel] tied to this composition point.
 *
 * The [ViewModelStore] is remembered per [key] and cleared when it leaves the composition;
 * the [ViewModel] is created lazily by [create] on first use of the store.
 */
@Composable
internal inline fun <reified VM : ViewModel> rememberViewModel(
    key: Any?,
    noinline create: () -> VM,
): VM {
    // A changed key yields a new store, and the old store is cleared on disposal.
    val store = remember(key) { ViewModelStore() }
    DisposableEffect(store) { onDispose { store.clear() } }
    // create runs only when this store holds no VM yet.
    return remember(store) {
        ViewModelProvider.create(
            store,
            viewModelFactory { initializer { create() } },
        )[VM::class]
    }
}
