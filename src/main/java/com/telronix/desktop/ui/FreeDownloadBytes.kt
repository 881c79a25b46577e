package com.telronix.desktop.ui

import com.telronix.data.DiskInfo
import com.telronix.desktop.DesktopPaths

/** Free space left on the volume holding the download folder. */
fun freeDownloadBytes(): Long = DiskInfo.of(DesktopPaths.downloadsDir).freeBytes
