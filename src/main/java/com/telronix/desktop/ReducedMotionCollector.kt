/*
 * Mirrors each emitted boolean into the shared Motion.reduced flag for the theme.
 */
package com.telronix.desktop

import com.telronix.ui.theme.Motion
import kotlinx.coroutines.flow.FlowCollector

internal object ReducedMotionCollector : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        Motion.reduced = value
    }
}
