/*
 * Exposes the four window-control glyphs as getters that re-read the matching TmIcons entry on
 * every access.
 */
package com.telronix.desktop.ui

import androidx.compose.ui.graphics.vector.ImageVector

import com.telronix.ui.icons.TmIcons

/** The one source for the window-control glyphs. */
object WindowGlyphs {
  val minimize: ImageVector get() = TmIcons.windowMinimize
  val maximize: ImageVector get() = TmIcons.windowMaximize
  val restore: ImageVector get() = TmIcons.windowRestore
  val close: ImageVector get() = TmIcons.windowClose
}
