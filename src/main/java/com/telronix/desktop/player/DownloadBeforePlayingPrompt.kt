/*
 * Reads the current download-before-playing setting from the shared desktop settings.
 */
package com.telronix.desktop.player

import com.telronix.desktop.DesktopServices

internal suspend fun shouldDownloadBeforePlaying(): Boolean =
    DesktopServices.settings.downloadBeforePlayingNow()
