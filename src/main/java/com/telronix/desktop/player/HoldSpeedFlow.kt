/*
 * Maps each TouchPrefs emission to its hold speed value, re-collecting the upstream flow for every
 * new collector.
 */
package com.telronix.desktop.player

import com.telronix.player.TouchPrefs
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class HoldSpeedFlow(val touchPrefs: Flow<TouchPrefs>) : Flow<Float> {
    override suspend fun collect(collector: FlowCollector<Float>) {
        touchPrefs.collect { collector.emit(it.holdSpeed) }
    }
}
