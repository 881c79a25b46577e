/*
 * Turns palette key presses into actions over the row list, consuming only key-down events so that
 * releases pass on to other handlers. Arrow and page keys hand the pickable indices and the shared
 * selected index to move. Esc calls close on the shell state. Enter either picks the row at the
 * selected index or submits the typed text. Returning true marks the event as handled.
 */
package com.telronix.desktop.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.TextFieldValue

import com.telronix.data.Series
import com.telronix.desktop.os.OsInfo
import com.telronix.i18n.Messages
import com.telronix.ui.browse.GlobalSearchState
import com.telronix.ui.browse.GlobalSearchViewModel

import kotlinx.coroutines.CoroutineScope

/**
 * Keyboard handling for the palette. Arrow and page keys move the selection over the
 * pickable rows, Esc closes, and Enter picks the selected row or else submits the search.
 */
internal class SearchPaletteKeyHandler(
    private val rows: List<PaletteRow>,
    private val search: GlobalSearchViewModel,
    private val text: TextFieldValue,
    private val pickable: List<Int>,
    private val selected: MutableIntState,
    private val state: ShellState,
    private val allChats: MutableState<Boolean>,
    private val onOpenSeries: (Series) -> Unit,
    private val scope: CoroutineScope,
    private val ui: State<GlobalSearchState>,
    private val toast: (String) -> Unit,
    private val messages: Messages,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        if (e.type != KeyEventType.KeyDown) return false
        // The platform shortcut modifier (Meta on macOS, Ctrl elsewhere) reaches pick as its
        // alternate-open flag.
        val mod = if (OsInfo.isMac) e.isMetaPressed else e.isCtrlPressed
        return when (e.key) {
            Key.DirectionDown -> { move(pickable, selected, 1); true }
            Key.DirectionUp -> { move(pickable, selected, -1); true }
            Key.PageDown -> { move(pickable, selected, PAGE); true }
            Key.PageUp -> { move(pickable, selected, -PAGE); true }
            Key.Escape -> { close(state); true }
            Key.Enter, Key.NumPadEnter -> {
                // The selected value indexes rows directly, and getOrNull returns null for any
                // value outside the list, for example -1. In that case Enter submits the raw text
                // instead.
                val row = rows.getOrNull(selected.intValue)
                if (row != null) {
                    row.pick(state, search, allChats, onOpenSeries, scope, ui, toast, messages, mod)
                } else {
                    search.submit(text.text)
                }
                true
            }
            else -> false
        }
    }
}
