/*
 * Turns the remove-after-watching setting off in the settings store, nothing else.
 */
package com.telronix.desktop.ui

import com.telronix.data.SettingsStore

internal suspend fun disableRemoveAfterWatching(settings: SettingsStore) {
    settings.setRemoveAfterWatching(false)
}
