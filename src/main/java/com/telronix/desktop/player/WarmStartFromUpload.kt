/*
 * Returns the saved resume start stored under the item's upload quality variant; warmStream only
 * calls it when the saved position is not ignored.
 */
package com.telronix.desktop.player

import com.telronix.data.MediaItem
import com.telronix.data.SettingsStore
import com.telronix.data.TelegramQualities

internal suspend fun warmStartFromUpload(settings: SettingsStore, item: MediaItem): Long =
    settings.resumeStartFor(TelegramQualities.upload(item))
