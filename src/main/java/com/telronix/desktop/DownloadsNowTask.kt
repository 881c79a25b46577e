/*
 * Wraps the settings store's downloadsNow call in a suspending function that returns its resume
 * records.
 */
package com.telronix.desktop

import com.telronix.data.ResumeRecord
import com.telronix.data.SettingsStore

internal fun downloadsNow(settings: SettingsStore): suspend () -> List<ResumeRecord> {
    return suspend {
        settings.downloadsNow()
    }
}
