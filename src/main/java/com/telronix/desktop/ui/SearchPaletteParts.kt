/*
 * Installs a query-saving hook on the search model, then renders the palette through
 * searchPaletteContent with the search state wrapped so that long-lived lambdas read its latest
 * value. The other functions are small actions and slots that the content and its key handler
 * call. Text edits go to ShellState and then to the model's submit. Row clicks, hovers, removals
 * and retries are built per row from the shared selected index and allChats state. The trailing
 * helpers only delegate to the palette line's own slots.
 */
package com.telronix.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.telronix.data.SearchQuery
import com.telronix.data.Series
import com.telronix.i18n.Messages
import com.telronix.platform.Background
import com.telronix.ui.browse.GlobalSearchState
import com.telronix.ui.browse.GlobalSearchViewModel
import com.telronix.ui.browse.SeriesWatch
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.Tone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The palette's field, filters and results; its searches that led somewhere join the recent ones. */
@Composable
internal fun paletteContent(
    query: SearchQuery, search: GlobalSearchViewModel, s: Messages, text: TextFieldValue, focus: FocusRequester,
    pickable: List<Int>, state: ShellState, rows: List<PaletteRow>, ui: GlobalSearchState, onOpenSeries: (Series) -> Unit,
    scope: CoroutineScope, toast: (String) -> Unit, selected: MutableIntState, allChats: MutableState<Boolean>,
    listState: LazyListState, watch: SeriesWatch,
) {
    // Kept by the model, which outlives the palette: a pick that closes it still saves its query.
    DisposableEffect(search, state) {
        // The lambda replaces whatever keepQuery held before, and runs again whenever search or
        // state changes. runCatching swallows any failure of addSearch, so a failed save ends
        // quietly inside the launched job.
        search.keepQuery = { query -> Background.scope.launch { runCatching { addSearch(state, query) } } }
        // Nothing is undone on dispose, so the installed lambda stays on the model after the
        // palette leaves composition.
        onDispose { }
    }
    // The returned State is updated to the newest ui on every recomposition. The key handler and
    // the row actions, which may be built earlier, read the current search state through it rather
    // than a captured copy.
    val shown = rememberUpdatedState(ui)
    searchPaletteContent(query, search, s, text, focus, pickable, state, rows, shown, onOpenSeries, scope, toast, selected, allChats, listState, watch)
}

/** The field changed: a new text searches (once typing settles); a moved cursor doesn't. */
internal fun onTextChange(state: ShellState, search: GlobalSearchViewModel, value: TextFieldValue) {
    // The whole value, including cursor and selection, is stored so the field keeps showing it.
    // submit receives only the text.
    state.paletteQuery = value
    search.submit(value.text)
}

/**
 * The IME's Search key resubmits the field's current text, the same call typing makes.
 */
internal fun onSearchAction(search: GlobalSearchViewModel, text: TextFieldValue, @Suppress("UNUSED_PARAMETER") scope: KeyboardActionScope) =
    search.submit(text.text)

/** The field's hint while it is empty. */
@Composable
internal fun decorateField(text: TextFieldValue, s: Messages, inner: @Composable () -> Unit) {
    // Box stacks its children, so the hint sits under the inner field at the same place. It is
    // composed only while the text is empty.
    Box {
        if (text.text.isEmpty()) Text(s.searchAllChats, color = Tone.muted, style = MaterialTheme.typography.titleMedium)
        inner()
    }
}

/** Empties the query and puts the focus back in the field. */
@Composable
internal fun clearSearchButton(state: ShellState, search: GlobalSearchViewModel, @Suppress("UNUSED_PARAMETER") row: RowScope, field: FocusRequester, s: Messages) {
    // Clearing goes through onQueryChange with an empty string. Any failure of requestFocus is
    // swallowed, so the query is still emptied when focus can't be moved.
    IconButton(onClick = { onQueryChange(state, search, ""); runCatching { field.requestFocus() } }, modifier = Modifier.size(32.dp)) {
        Icon(TmIcons.close, s.browseClearSearch, Modifier.size(18.dp), tint = Tone.muted)
    }
}

/** The palette's rows: hovering selects a row, a click picks it. */
internal fun LazyListScope.searchListItems(
    rows: List<PaletteRow>, watch: SeriesWatch, state: ShellState, search: GlobalSearchViewModel, ui: State<GlobalSearchState>,
    onOpenSeries: (Series) -> Unit, scope: CoroutineScope, toast: (String) -> Unit, s: Messages, selected: MutableIntState,
    allChats: MutableState<Boolean>,
) {
    // index is the position in rows, the same index space selected and the key handler use. A row
    // with no watch point shows progress 0f. Only Recent rows get a working remove action; every
    // other row gets an empty lambda.
    itemsIndexed(rows) { index, row ->
        PaletteLine(
            row, ui.value, index == selected.intValue,
            progress = { watch.pointOf(it)?.fraction ?: 0f },
            onHover = SelectRowIfPickable(row, index, selected),
            onClick = PickRowAction(row, state, search, allChats, onOpenSeries, scope, ui, toast, s),
            onRemove = (row as? PaletteRow.Recent)?.let { RemoveRecentLauncher(scope, state, it) } ?: {},
            onRetry = RetrySearchAction(search),
        )
    }
}

/**
 * Thin slot wrappers: each forwards to the matching palette line part unchanged.
 */
@Composable
internal fun recentTrailing(onRemove: () -> Unit, s: Messages, row: PaletteRow) = paletteRowRemoveSlot(onRemove, s, row)

@Composable
internal fun linkTrailing(row: PaletteRow) = paletteLineDetail(row)

@Composable
internal fun RowScope.retryLabel(s: Messages) = paletteLineRetryText(s)
