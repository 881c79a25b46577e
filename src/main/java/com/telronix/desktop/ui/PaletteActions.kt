package com.telronix.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.telronix.data.ResultGroup
import com.telronix.data.Series
import com.telronix.data.SeriesShelf
import com.telronix.data.ShelfEntry
import com.telronix.i18n.Messages
import com.telronix.ui.browse.GlobalSearchState
import com.telronix.ui.browse.GlobalSearchViewModel
import com.telronix.ui.components.TmDropdownMenu
import com.telronix.ui.icons.TmIcons
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Filter chip that opens a dropdown menu of named choices.
@Composable
internal fun MenuChip(
    label: String,
    selected: Boolean,
    choices: List<Pair<String, () -> Unit>>,
    icon: ImageVector = TmIcons.filterHorizontal,
) {
    // The open flag is kept per chip, so each chip's menu opens and closes on its own.
    var open by remember { mutableStateOf(false) }
    Box {
        FilterChip(
            selected = selected,
            onClick = { open = true },
            label = { Text(label) },
            leadingIcon = { Icon(icon, contentDescription = null, modifier = Modifier.size(14.dp)) },
        )
        TmDropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            // Each item closes the menu before running its action.
            choices.forEach { (text, act) ->
                DropdownMenuItem(
                    text = { Text(text) },
                    onClick = { open = false; act() },
                )
            }
        }
    }
}

/** Closes the palette. */
internal fun close(state: ShellState) {
    state.paletteOpen = false
}

/**
 * Opens [group]. A show (unless [play] is set) opens its series directly;
 * otherwise the lead row is checked first and then opened in the detail view
 * or the player.
 */
internal fun openVideo(
    search: GlobalSearchViewModel,
    onOpenSeries: (Series) -> Unit,
    scope: CoroutineScope,
    ui: State<GlobalSearchState>,
    state: ShellState,
    toast: (String) -> Unit,
    s: Messages,
    group: ResultGroup,
    play: Boolean,
) {
    search.remember()
    // Remember the titles of the chats the results came from.
    ui.value.chats.values.forEach { state.noteChatTitle(it.id, it.title) }
    // A show opens its series directly; `play` keeps playing the lead row.
    if (group.isShow && !play) {
        // Only the first Show entry counts; if the arranged copies hold none, the code falls
        // through to the check-and-open path below, even for a show.
        SeriesShelf.arrange(group.copies)
            .firstNotNullOfOrNull { (it as? ShelfEntry.Show)?.series }
            ?.let { show ->
                close(state)
                onOpenSeries(show)
                // Returns from openVideo itself, so the check coroutine is never launched for a
                // show opened this way.
                return
            }
    }
    scope.launch {
        val row = group.lead
        // A result that is no longer available only shows a toast.
        if (!search.check(row)) {
            toast(s.searchNoLongerThere)
            return@launch
        }
        // The palette is closed only after the check passes, so on a failed check it stays open
        // behind the toast.
        close(state)
        val titleRow = group.asItem()
        // Setting play sends the lead row to the player even when detailFirst is set.
        if (play || !state.detailFirst) {
            state.openPlayer(row, false)
        } else {
            state.openDetail(
                DetailRequest(
                    titleRow,
                    state.chatTitleOf(row.chatId),
                    true,
                ),
            )
        }
    }
}
