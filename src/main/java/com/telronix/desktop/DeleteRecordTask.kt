/*
 * Returns a suspending callback that deletes a resume record through DownloadIndex with these
 * settings.
 */
package com.telronix.desktop

import com.telronix.data.ResumeRecord
import com.telronix.data.SettingsStore

internal fun deleteRecord(settings: SettingsStore): suspend (ResumeRecord) -> Boolean {
    return { record ->
        DownloadIndex.delete(settings, record)
    }
}
