/*
 * Listens for frame moves and, after each one, calls UndecoratedFrame.holdToWorkArea on the
 * window.
 */
package com.telronix.desktop

import androidx.compose.ui.window.FrameWindowScope
import com.telronix.desktop.os.UndecoratedFrame
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

class WindowFollower(private val scope: FrameWindowScope) : ComponentAdapter() {
    override fun componentMoved(e: ComponentEvent) = UndecoratedFrame.holdToWorkArea(scope.window)
}
