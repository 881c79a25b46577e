/*
 * Forwards each emitted string to the toast callback, one call per emission.
 */
package com.telronix.desktop.ui

import kotlinx.coroutines.flow.FlowCollector

private class ToastCollector(private val toast: (String) -> Unit) : FlowCollector<String> {
    override suspend fun emit(value: String) = toast(value)
}
