/*
 * Writes each emitted Boolean into state.detailFirst, so later emissions overwrite earlier ones.
 */
package com.telronix.desktop.ui

import kotlinx.coroutines.flow.FlowCollector

private class DetailFirstCollector(private val state: ShellState) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        state.detailFirst = value
    }
}
