package com.telronix.desktop.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.dp
import com.telronix.desktop.os.OsInfo

/** ⌘ on macOS, "Ctrl+" elsewhere. */
private val COMMAND = if (OsInfo.isMac()) "⌘" else "Ctrl+"

internal val CHOOSE_CHATS_SIZE = 40.dp
/**
 * Reads "⌘Shift+A" on macOS, "Ctrl+Shift+A" elsewhere.
 */
internal val CHOOSE_CHATS_SHORTCUT = "${COMMAND}Shift+A"

/** The navigation cell size; defaults to the regular item width and height. */
internal val LocalNavCell = staticCompositionLocalOf { NavCellSize(NAV_ITEM, NAV_ITEM_HEIGHT) }

/**
 * Declared after LocalNavCell; that works only because its default lambda runs on first read, not
 * at file initialization.
 */
internal val NAV_ITEM = 68.dp
internal val NAV_GAP = 6.dp     // gap between buttons
/**
 * Plus twice NAV_PADDING, this makes NAV_HEIGHT 62.dp.
 */
internal val NAV_ITEM_HEIGHT = 50.dp
internal val COMPACT_ITEM = 44.dp

/** Inset around the buttons. */
internal val NAV_PADDING = 6.dp

/** The pill's height: the row it holds, plus the same inset above and below. */
internal val NAV_HEIGHT = NAV_ITEM_HEIGHT + NAV_PADDING * 2
internal val NAV_MARGIN = 16.dp
internal val NAV_SHADOW = 10.dp

internal val PICTURE = 22.dp
internal val GLYPH_SLOT = 28.dp

internal val POPOVER_WIDTH = 232.dp
internal val POPOVER_ROW = 40.dp
internal val POPOVER_SHAPE = RoundedCornerShape(20.dp)
