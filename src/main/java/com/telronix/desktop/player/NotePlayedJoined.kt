package com.telronix.desktop.player

import com.telronix.data.MediaItem
import com.telronix.data.PieceAlerts
import com.telronix.desktop.DesktopServices

/** Notes the joined pieces as played. Best-effort: a failure is swallowed. */
internal suspend fun notePlayedJoined(all: List<MediaItem>, media: TelegramPlayerMedia) {
    // Settings come from the shared DesktopServices. Any exception is discarded.
    runCatching { PieceAlerts.notePlayed(DesktopServices.settings, all, media.chatTitle) }
}
