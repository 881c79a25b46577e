/*
 * Collects each finished support reminder from a flow and saves its key and time in settings,
 * swallowing any exception the store throws.
 */
package com.telronix.desktop.ui

import com.telronix.data.SettingsStore
import com.telronix.data.SupportReminder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class SupportAskCollector(
    private val scope: CoroutineScope,
    private val settings: SettingsStore,
) : FlowCollector<SupportReminder.Finished> {
    override suspend fun emit(value: SupportReminder.Finished) {
        // runCatching runs inline here, with the scope only as receiver, so nothing is launched.
        scope.runCatching { settings.noteSupportCompleted(value.key, value.at) }
    }
}
