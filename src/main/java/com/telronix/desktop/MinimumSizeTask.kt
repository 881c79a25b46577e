/*
 * Sets the window's minimum size through minimumWindow, scaled by a factor.
 */
package com.telronix.desktop

import androidx.compose.runtime.State
import androidx.compose.ui.window.FrameWindowScope
import com.telronix.data.UiScale

internal fun minimumSizeTask(
    windowScope: FrameWindowScope,
    bigScreen: Boolean,
    uiScaleState: State<UiScale>
) {
    // Big-screen mode passes factor 1f, ignoring the chosen UI scale.
    windowScope.window.minimumSize = minimumWindow(
        windowScope.window,
        if (bigScreen) 1f else uiScaleState.value.factor
    )
}
