/*
 * Suspends until the next Compose frame, then runs the desktop updates.
 */
package com.telronix.desktop

import androidx.compose.runtime.withFrameNanos

internal suspend fun runUpdatesAfterFrame() {
    withFrameNanos { }
    DesktopServices.updates.run()
}
