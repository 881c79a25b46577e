/*
 * Renders one Watch-Later grid cell: it reads the record at the index, notes its chat title on the
 * shell state, and passes the tile the saved progress fraction plus callbacks to open a series or
 * remove only this record.
 */
package com.telronix.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

@Composable
internal fun WatchLaterGridItem(
    scope: androidx.compose.foundation.lazy.grid.LazyGridItemScope,
    index: Int,
    items: List<com.telronix.data.WatchLaterRecord>,
    state: ShellState,
    nav: KeyboardNav,
    removeCards: (List<com.telronix.data.WatchLaterRecord>) -> Unit,
    progress: State<Map<String, com.telronix.data.WatchPoint>>,
    openShow: MutableState<com.telronix.data.Series?>,
) {
    val record = items[index]
    // Runs again only when the record at this index changes.
    LaunchedEffect(record) { state.noteChatTitle(record.chatId, record.chatTitle) }
    val point = progress.value[record.key]
    // Null when no watch point is stored under the record's key.
    val fraction = point?.fraction
    val onOpen: (com.telronix.data.Series) -> Unit = remember { { openShow.value = it } }
    val onRemove: () -> Unit = remember(removeCards, record) { { removeCards(listOf(record)) } }
    WatchLaterTile(state, record, fraction, nav, index, onOpen, onRemove)
}
