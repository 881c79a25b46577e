package com.telronix.desktop.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Once signed in, raises the home hold-over flag after six seconds. */
@Suppress("ConvertObjectToDataObject")
internal class ShellHomeHoldOver(
    private val signedIn: Boolean,
    private val homeHoldOver: MutableState<Boolean>,
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        if (!signedIn) return
        // If the caller's coroutine is cancelled within these six seconds, the flag is never
        // raised.
        delay(6000L)
        homeHoldOver.value = true
    }
}
