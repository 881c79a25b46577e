package com.telronix.desktop.ui

import com.telronix.data.DiskInfo
import com.telronix.desktop.DesktopPaths

// Reads disk info for DesktopPaths.downloadsDir, returning null on any error.
suspend fun loadDownloadsDiskInfo(): DiskInfo? =
    runCatching { DiskInfo.of(DesktopPaths.downloadsDir) }.getOrNull()
