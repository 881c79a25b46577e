/*
 * Wires storage and transfer notifications to the shell: storage can close the player, and
 * notifications raise the window and open Downloads.
 */
package com.telronix.desktop

import androidx.compose.ui.window.FrameWindowScope
import com.telronix.desktop.os.DesktopTransferNotifier
import com.telronix.desktop.ui.Destination
import com.telronix.desktop.ui.ShellState
import java.awt.EventQueue
import kotlin.jvm.internal.Ref

internal fun wireDesktopServices(
    shell: ShellState,
    raise: Ref.ObjectRef<() -> Unit>,
    window: FrameWindowScope,
) {
    DesktopStorage.setClosePlayer { shell.closePlayer() }
    // Queued on the AWT event thread; raise.element is read when the callback runs, so later
    // reassignments of the ref apply.
    DesktopTransferNotifier.setRaise { EventQueue.invokeLater { raise.element() } }
    DesktopStorage.setNotifier(
        DesktopTransferNotifier.create({ window.window }) {
            EventQueue.invokeLater {
                raise.element()
                shell.go(Destination.Downloads)
            }
        },
    )
}
