package com.telronix.desktop.player

import com.telronix.data.Td

/** Deletes the TDLib file [id]. Best-effort: a failure is swallowed. */
internal suspend fun deleteDownloaded(id: Int) {
    // Any exception from deleteFile is discarded, so callers see no failure.
    runCatching { Td.deleteFile(id) }
}
