package com.telronix.desktop.ui

import com.telronix.desktop.DesktopFolderExport

/** Report the last export folder together with its free space. */
fun lastFolderFreeSpace(): Pair<String, Long>? = DesktopFolderExport.lastFolderFree()
