/*
 * Copies the layout from each emitted desktop settings value into the shared BigScreen.layout.
 */
package com.telronix.desktop

import com.telronix.desktop.ui.BigScreen
import kotlinx.coroutines.flow.FlowCollector

internal object LayoutCollector : FlowCollector<DesktopSettings> {
    override suspend fun emit(value: DesktopSettings) {
        BigScreen.layout = value.layout
    }
}
