package com.telronix.desktop.ui

import androidx.compose.ui.graphics.Color
import com.telronix.ui.theme.Tone

/** The raised surface colour the detail pane's sheets are painted with. */
internal val TmSurfaceHigh: Color get() = Tone.surfaceHigh
