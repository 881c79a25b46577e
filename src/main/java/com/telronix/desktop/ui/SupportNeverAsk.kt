/*
 * Records in settings to never ask for support and swallows any exception.
 */
package com.telronix.desktop.ui

import com.telronix.data.SettingsStore

internal suspend fun neverAskSupport(settings: SettingsStore) {
    runCatching { settings.markSupportNever() }
}
