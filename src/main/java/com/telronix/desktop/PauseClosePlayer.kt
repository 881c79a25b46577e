package com.telronix.desktop

/** Closes the player through [DesktopStorage.closePlayer]. */
suspend fun pauseClosePlayer() {
    // Callers resume only once closePlayer has finished.
    DesktopStorage.closePlayer()
}
