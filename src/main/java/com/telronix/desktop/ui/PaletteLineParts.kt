/*
 * Supplies the small composable pieces that palette lines, filter rows and menu chips are built
 * from: labels, icons, a detail line, a remove button and dropdown items. The remove slot nests a
 * tooltip around a button that holds an icon, and both the tooltip and the icon take their text
 * from the row's recent query. Menu items share one open-state with their menu, and each click
 * clears it before running its action.
 */
package com.telronix.desktop.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.unit.dp
import com.telronix.data.SearchChatType
import com.telronix.i18n.Messages
import com.telronix.ui.browse.getLabel
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.Tone

/**
 * Every event passed in calls onHover; the scope and the event themselves are not read.
 */
private fun paletteLinePointer(onHover: () -> Unit, scope: AwaitPointerEventScope, event: PointerEvent) {
    onHover()
}

/**
 * Flags the node as a heading for accessibility services.
 */
private fun paletteLineHeading(semantics: SemanticsPropertyReceiver) {
    semantics.heading()
}

@Composable
internal fun RowScope.paletteLineRetryText(messages: Messages) {
    Text(messages.commonRetry)
}

@Composable
private fun paletteRowRemoveIcon(messages: Messages, row: PaletteRow) {
    // The row must be a PaletteRow.Recent, or the cast throws ClassCastException; the 16dp icon
    // sits inside the 32dp button below.
    Icon(TmIcons.close, messages.searchRemoveRecent((row as PaletteRow.Recent).query), Modifier.size(16.dp))
}

@Composable
private fun paletteRowRemoveButton(onRemove: () -> Unit, messages: Messages, row: PaletteRow) {
    IconButton(onRemove, Modifier.size(32.dp)) {
        paletteRowRemoveIcon(messages, row)
    }
}

@Composable
internal fun paletteRowRemoveSlot(onRemove: (() -> Unit)?, messages: Messages, row: PaletteRow) {
    // A null onRemove draws nothing, so rows without a removal action get neither a button nor a
    // tooltip.
    if (onRemove != null) {
        BarTooltip(messages.searchRemoveRecent((row as PaletteRow.Recent).query), null) { paletteRowRemoveButton(onRemove, messages, row) }
    }
}

@Composable
internal fun paletteLineDetail(row: PaletteRow) {
    // Needs a PaletteRow.Link row, or the cast throws; the detail is cut to one muted small line.
    Text((row as PaletteRow.Link).offer.detail, color = Tone.muted, maxLines = 1, style = MaterialTheme.typography.bodySmall)
}

@Composable
private fun filterRowChatLabel(type: SearchChatType) {
    Text(type.getLabel())
}

@Composable
private fun filterRowHideSmallLabel(messages: Messages) {
    Text(messages.searchFilterHideSmall)
}

@Composable
private fun filterRowIncludeArchivedLabel(messages: Messages) {
    Text(messages.searchFilterIncludeArchived)
}

@Composable
private fun menuChipLabelText(label: String) {
    Text(label)
}

@Composable
private fun menuChipIcon(icon: ImageVector) {
    Icon(icon, null, Modifier.size(16.dp))
}

@Composable
private fun menuChipItemText(text: String) {
    Text(text)
}

// Closes the menu before running the chosen action.
private fun menuChipItemClick(choose: () -> Unit, menuOpen: MutableState<Boolean>) {
    menuOpen.value = false
    choose()
}

@Composable
private fun ColumnScope.menuChipItems(choices: List<Pair<String, () -> Unit>>, menuOpen: MutableState<Boolean>) {
    // Each item's click lambda is remembered with choose as its key, so it is rebuilt only when
    // that item's action changes.
    choices.forEach { (text, choose) ->
        val onClick = remember(choose) {
            {
                menuChipItemClick(choose, menuOpen)
            }
        }
        DropdownMenuItem(
            text = { menuChipItemText(text) },
            onClick = onClick,
        )
    }
}
