/*
 * Helpers for selecting and removing history items. runHistoryEdit applies an edit in the
 * background and then offers an undo toast. historyKeys and HistorySelectionBar both read and
 * change a shared GridSelection, and both hand removal back to the caller through onRemove.
 * TickBox is the per-item toggle.
 */
package com.telronix.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp

import com.telronix.data.Failures
import com.telronix.data.HistoryEdits
import com.telronix.data.HistoryUndo
import com.telronix.data.SettingsStore
import com.telronix.data.WatchedStore
import com.telronix.i18n.Messages
import com.telronix.platform.Background
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.Tone

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Lance une modification de l'historique en arrière-plan, puis, si elle a changé quelque chose, propose de l'annuler. */
fun runHistoryEdit(
    scope: CoroutineScope,
    state: ShellState,
    undoToast: (message: String, actionLabel: String, onUndo: () -> Unit) -> Unit,
    toast: (String) -> Unit,
    said: (Int) -> String,
    undoLabel: String,
    work: suspend (SettingsStore, WatchedStore) -> HistoryUndo,
) {
    // The edit runs in Background.scope rather than the passed scope; only the undo action is
    // launched in scope.
    Background.scope.launch {
        val result = runCatching { work(state.settings, state.watched) }
        // Any exception thrown by work becomes a humanised toast and ends the coroutine, so no
        // undo toast is shown after a failure.
        val undo = result.getOrElse {
            toast(Failures.humanise(it))
            return@launch
        }
        // An empty undo means nothing changed, so the user sees no toast at all.
        if (undo.isEmpty) return@launch
        // The message comes from said with the changed count, for example said(3) after three
        // items were affected. Tapping the action replays this captured undo against the same
        // stores.
        undoToast(said(undo.count), undoLabel) {
            scope.launch {
                // A failed undo is reported through the plain toast and is not retried.
                runCatching { HistoryEdits.undo(state.settings, state.watched, undo) }
                    .onFailure { toast(Failures.humanise(it)) }
            }
        }
    }
}

/** Raccourcis d'historique : Cmd/Ctrl+A sélectionne tout, Suppr (ou Cmd+Retour arrière) retire la sélection. */
fun Modifier.historyKeys(
    selection: GridSelection,
    allIds: () -> List<String>,
    onRemove: () -> Unit,
): Modifier = onPreviewKeyEvent { event ->
    if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
    // Ctrl and Meta are treated alike, so either modifier triggers the chord shortcuts.
    val chord = event.isCtrlPressed || event.isMetaPressed
    // In the removal branch, && binds tighter than ||. The no-chord check therefore applies only
    // to Delete, and Backspace counts only with Meta held.
    when {
        chord && event.key == Key.A -> {
            val all = allIds()
            // With no ids, the handler returns false so the key event can still reach other
            // handlers.
            if (all.isEmpty()) return@onPreviewKeyEvent false
            selection.selectAll(all)
            true
        }
        (!chord && event.key == Key.Delete || event.key == Key.Backspace && event.isMetaPressed) -> {
            // When nothing is selected, the key passes through unconsumed and onRemove is not
            // called.
            if (!selection.active) return@onPreviewKeyEvent false
            onRemove()
            true
        }
        else -> false
    }
}

/** Barre d'action de la sélection de l'historique. */
@Composable
fun HistorySelectionBar(
    selection: GridSelection,
    allIds: List<String>,
    onRemove: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val s = LocalStrings.current
    // Ne compter que les ids sélectionnés encore présents dans allIds.
    val count = selection.ids.count { it in allIds }
    // Stale selected ids are ignored. For example, with 5 ids shown and 7 selected but only 5 of
    // them present, count is 5 and all is true. With an empty allIds, 0 == 0 also makes all true.
    val all = count == allIds.size
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.large,
        color = Tone.surfaceHigh,
        tonalElevation = 6.dp,
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(s.browseSelectedCount(count), style = MaterialTheme.typography.titleSmall)
            // This button toggles: it clears when every shown id is selected, and otherwise
            // selects all of allIds.
            TextButton(onClick = { if (all) selection.clear() else selection.selectAll(allIds) }) {
                Text(if (all) s.browseSelectNone else s.browseSelectAll)
            }
            // Done clears the selection in the same way select-none does.
            TextButton(onClick = { selection.clear() }) { Text(s.commonDone) }
            // Removal is enabled only when at least one selected id is still in allIds, so stale
            // selections alone cannot trigger it.
            Button(onClick = onRemove, enabled = count > 0) {
                Text(s.browseRemoveCount(count))
            }
        }
    }
}

/** Case à cocher ronde (accent quand cochée). Le signal n'est pas la couleur seule : une coche s'affiche quand c'est sélectionné. */
@Composable
fun TickBox(ticked: Boolean, modifier: Modifier = Modifier, onToggle: () -> Unit) {
    val s = LocalStrings.current
    Box(
        modifier = modifier
            .size(26.dp)
            .clip(CircleShape)
            .background(if (ticked) Tone.accent else Color.Black.copy(alpha = 0.55f))
            .border(2.dp, Color.White, CircleShape)
            .semantics {
                // The checkbox role and stateDescription let the clickable circle be announced as
                // a checkbox. The description is set to the selected label only when ticked.
                role = Role.Checkbox
                stateDescription = if (ticked) s.browseBadgeSelected else ""
            }
            .clickable(onClick = onToggle),
        contentAlignment = Alignment.Center,
    ) {
        if (ticked) {
            Icon(
                imageVector = TmIcons.check,
                contentDescription = s.browseBadgeSelected,
                modifier = Modifier.size(16.dp),
                tint = Tone.onAccent,
            )
        }
    }
}
