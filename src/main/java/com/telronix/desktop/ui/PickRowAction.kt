/*
 * Click handler for one palette row: it calls PaletteRow.pick with the shell state, search view
 * model, chat toggle, callbacks, scope and messages it holds, with the alternate-open flag always
 * false.
 */
package com.telronix.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.telronix.data.Series
import com.telronix.i18n.Messages
import com.telronix.ui.browse.GlobalSearchState
import com.telronix.ui.browse.GlobalSearchViewModel

import kotlinx.coroutines.CoroutineScope

internal class PickRowAction(
    private val row: PaletteRow,
    private val state: ShellState,
    private val search: GlobalSearchViewModel,
    private val allChats: MutableState<Boolean>,
    private val onOpenSeries: (Series) -> Unit,
    private val scope: CoroutineScope,
    private val ui: State<GlobalSearchState>,
    private val toast: (String) -> Unit,
    private val messages: Messages,
) : () -> Unit {
    override fun invoke() {
        // Unlike the Enter path in the key handler, this never passes the platform modifier, so a
        // click always takes the default open.
        row.pick(state, search, allChats, onOpenSeries, scope, ui, toast, messages, openAlt = false)
    }
}
