/*
 * Marks the user as a supporter in settings and swallows any exception thrown.
 */
package com.telronix.desktop.ui

import com.telronix.data.SettingsStore

internal suspend fun recordSupporter(settings: SettingsStore) {
    runCatching { settings.markSupporter() }
}
