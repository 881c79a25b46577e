package com.telronix.desktop.player

import com.telronix.data.Td

internal suspend fun stopDownload(fileId: Int) {
    // Never cancel the file that an open stream still reads from.
    if (ActiveStreams.isOpen(fileId)) return
    // Any failure from the cancel call is swallowed, so stopping never throws.
    runCatching { Td.cancelDownload(fileId) }
}
