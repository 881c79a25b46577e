package com.telronix.desktop.ui

import com.telronix.desktop.DesktopServices

/** Writes the stereo downmix choice to the desktop prefs; the player reads it when it opens a file. */
internal fun ShellState.setDownmix(on: Boolean) = DesktopServices.prefs.update { it.copy(downmix = on) }

/** Writes the software decoding choice to the desktop prefs; it takes effect on the next playback. */
internal fun ShellState.setSoftwareDecoding(on: Boolean) = DesktopServices.prefs.update { it.copy(softwareDecoding = on) }
