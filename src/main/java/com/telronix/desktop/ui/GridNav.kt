package com.telronix.desktop.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

import com.telronix.desktop.os.OsInfo

/**
 * Pure grid cursor math for wrapping layouts. Cells are addressed by index, so a move is computed
 * from the index, the column count and the item count alone.
 */
internal object GridNav {
    fun move(index: Int, key: NavKey, columns: Int, count: Int, pageRows: Int = 1): Int {
        // An empty grid yields -1, which is not a valid index; callers must handle it.
        if (count <= 0) return -1
        // Zero or negative column counts act as one column, which also avoids a division by zero.
        val cols = columns.coerceAtLeast(1)
        // An out-of-range index is clamped first: index 12 in a 10-cell grid moves from 9.
        val cur = index.coerceIn(0, count - 1)
        val row = cur / cols
        val lastRow = (count - 1) / cols
        val rowStart = row * cols
        // The last row may be short: with 10 cells and 4 columns, row 2 spans 8..9.
        val rowEnd = minOf(rowStart + cols - 1, count - 1)
        val rows = pageRows.coerceAtLeast(1)
        return when (key) {
            NavKey.Left -> if (cur > rowStart) cur - 1 else cur
            NavKey.Right -> if (cur < rowEnd) cur + 1 else cur
            NavKey.Up -> if (row > 0) cur - cols else cur
            // Down from a column beyond the short last row lands on the last cell: 10 cells, 4
            // columns, 6 goes to 9.
            NavKey.Down -> if (row < lastRow) minOf(cur + cols, count - 1) else cur
            // with a single column each row is one cell, so Home/End go to the ends of the list
            NavKey.RowStart -> if (cols == 1) 0 else rowStart
            NavKey.RowEnd -> if (cols == 1) count - 1 else rowEnd
            NavKey.First -> 0
            NavKey.Last -> count - 1
            // move up to pageRows rows in the same column; stay put on the first/last row
            NavKey.PageUp -> if (row == 0) cur else cur - minOf(rows, row) * cols
            // Example: 4 columns, 10 cells, index 1, 5 page rows; only 2 rows remain, so it moves
            // to 9.
            NavKey.PageDown -> if (row == lastRow) cur else minOf(cur + minOf(rows, lastRow - row) * cols, count - 1)
        }
    }

    /** True for the context-menu chords: the Menu key, Shift+F10, or AWT's VK_CONTEXT_MENU key code. */
    fun isMenuKey(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown) return false
        if (event.key == Key.Menu) return true
        // The cast gives null for non-AWT events, so this check is skipped for them.
        if ((event.nativeKeyEvent as? java.awt.event.KeyEvent)?.keyCode == java.awt.event.KeyEvent.VK_CONTEXT_MENU) return true
        return event.key == Key.F10 && event.isShiftPressed && !event.isCtrlPressed && !event.isAltPressed
    }

    /**
     * Maps a key chord to a grid nav key, or null when it is not a nav chord. Shift or Alt never
     * navigate. With Ctrl/Meta, arrows and PageUp/PageDown are not nav chords and Home/End go to
     * the first/last cell; on macOS, Meta+Up/Down also go to the first/last cell.
     */
    fun keyFor(key: Key, ctrl: Boolean, shift: Boolean, alt: Boolean, meta: Boolean, mac: Boolean = OsInfo.isMac()): NavKey? {
        if (alt || shift) return null
        val m = ctrl || meta
        // With Ctrl and Meta both held, macEnds is false and arrows fall through to null.
        val macEnds = mac && meta && !ctrl          // Meta+Up/Down = first/last on macOS
        return when (key) {
            Key.DirectionLeft -> if (m) null else NavKey.Left
            Key.DirectionRight -> if (m) null else NavKey.Right
            Key.DirectionUp -> if (macEnds) NavKey.First else if (m) null else NavKey.Up
            Key.DirectionDown -> if (macEnds) NavKey.Last else if (m) null else NavKey.Down
            Key.MoveHome -> if (m) NavKey.First else NavKey.RowStart
            Key.MoveEnd -> if (m) NavKey.Last else NavKey.RowEnd
            Key.PageUp -> if (m) null else NavKey.PageUp
            Key.PageDown -> if (m) null else NavKey.PageDown
            else -> null
        }
    }
}
