package com.telronix.desktop.ui

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.dp
import com.telronix.desktop.os.OsInfo

/** ⌘ on macOS, "Ctrl+" elsewhere. */
private val COMMAND = if (OsInfo.isMac()) "⌘" else "Ctrl+"

private val CHOOSE_CHATS_SIZE = 40.dp
/**
 * Reads "⌘Shift+A" on macOS, "Ctrl+Shift+A" elsewhere.
 */
private val CHOOSE_CHATS_SHORTCUT = "${COMMAND}Shift+A"

/** The navigation cell size; defaults to the regular item width and height. */
private val LocalNavCell = staticCompositionLocalOf { NavCellSize(NAV_ITEM, NAV_ITEM_HEIGHT) }

/**
 * Declared after LocalNavCell; that works only because its default lambda runs on first read, not
 * at file initialization.
 */
private val NAV_ITEM = 68.dp
private val NAV_GAP = 6.dp     // gap between buttons
/**
 * Plus twice NAV_PADDING, this makes NAV_HEIGHT 62.dp.
 */
private val NAV_ITEM_HEIGHT = 50.dp
private val COMPACT_ITEM = 44.dp

/** Inset around the buttons. */
private val NAV_PADDING = 6.dp

/** The pill's height: the row it holds, plus the same inset above and below. */
private val NAV_HEIGHT = NAV_ITEM_HEIGHT + NAV_PADDING * 2
private val NAV_MARGIN = 16.dp
private val NAV_SHADOW = 10.dp

internal val PICTURE = 22.dp
private val GLYPH_SLOT = 28.dp

private val POPOVER_WIDTH = 232.dp
private val POPOVER_ROW = 40.dp
private val POPOVER_SHAPE = RoundedCornerShape(20.dp)
