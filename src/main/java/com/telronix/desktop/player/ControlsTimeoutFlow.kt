/*
 * Maps each TouchPrefs emission to its controls timeout in milliseconds, re-collecting the
 * upstream flow for every new collector.
 */
package com.telronix.desktop.player

import com.telronix.player.TouchPrefs
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ControlsTimeoutFlow(val touchPrefs: Flow<TouchPrefs>) : Flow<Long> {
    override suspend fun collect(collector: FlowCollector<Long>) {
        touchPrefs.collect { collector.emit(it.controlsTimeoutMs) }
    }
}
