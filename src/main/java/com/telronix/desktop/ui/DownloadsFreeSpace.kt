package com.telronix.desktop.ui

import com.telronix.data.DiskInfo
import com.telronix.desktop.DesktopPaths

// Free space on the partition holding the downloads directory.
private class DownloadsFreeSpace : suspend () -> Long {
    /**
     * Read again on every call, so nothing is cached between calls.
     */
    override suspend fun invoke(): Long = DiskInfo.of(DesktopPaths.downloadsDir).freeBytes
}
