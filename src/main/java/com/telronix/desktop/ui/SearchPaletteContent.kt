/*
 * Builds the body of the global search palette: a field row, an optional filter row, a divider, a
 * capped results list with a fast scroller, and a shortcut hint. The pieces are emitted in order
 * into whatever layout calls this function. Edits to the field go to onTextChange, the IME search
 * action goes to onSearchAction, and key presses go to handlePaletteKey. The results list is drawn
 * by searchListItems. Both the key handler and the list receive the same rows, selected and
 * allChats, so they work on one shared set of selection state.
 */
package com.telronix.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.telronix.data.SearchQuery
import com.telronix.data.SearchSort
import com.telronix.desktop.os.OsInfo
import com.telronix.i18n.Messages
import com.telronix.ui.browse.GlobalSearchState
import com.telronix.ui.browse.GlobalSearchViewModel
import com.telronix.ui.browse.SeriesWatch
import com.telronix.data.Series
import com.telronix.ui.components.FastScroller
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.Tone
import kotlinx.coroutines.CoroutineScope

/**
 * Contenido de la paleta global: fila del campo de búsqueda, fila de filtros, divisor,
 * lista de resultados y la pista de atajos.
 */
@Composable
internal fun searchPaletteContent(
    query: SearchQuery,
    search: GlobalSearchViewModel,
    s: Messages,
    text: TextFieldValue,
    field: FocusRequester,
    pickable: List<Int>,
    state: ShellState,
    rows: List<PaletteRow>,
    ui: State<GlobalSearchState>,
    onOpenSeries: (Series) -> Unit,
    scope: CoroutineScope,
    toast: (String) -> Unit,
    selected: MutableIntState,
    allChats: MutableState<Boolean>,
    listState: LazyListState,
    watch: SeriesWatch,
) {
    // Fila del campo; a la derecha, cuando hay texto, el botón de borrar.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is purely decorative, so a null contentDescription keeps it out of the
        // accessibility tree.
        Icon(
            TmIcons.search,
            contentDescription = null,
            tint = Tone.muted
        )

        val textStyle = MaterialTheme.typography.titleMedium.copy(color = Tone.text)
        // Despite the name, this brush paints only the cursor, and in the accent tone; the text
        // colour comes from textStyle.
        val textColor = SolidColor(Tone.accent)
        val imeOptions = KeyboardOptions(imeAction = ImeAction.Search)
        // Inside onSearch, this is the KeyboardActionScope receiver, which is passed along to
        // onSearchAction.
        val imeActions = KeyboardActions(
            onSearch = { onSearchAction(search, text, this) }
        )
        // Las teclas se interceptan antes de que el campo las consuma.
        val keyHandler: (KeyEvent) -> Boolean = { event ->
            handlePaletteKey(
                event,
                rows,
                search,
                text,
                pickable,
                selected,
                state,
                allChats,
                onOpenSeries,
                scope,
                ui,
                toast,
                s,
            )
        }
        // The field is controlled: it shows only the text passed in, so an edit appears only if
        // onTextChange's effect feeds a new text back into this function. weight(1f) gives it the
        // width left beside the icon and the clear button. onPreviewKeyEvent lets keyHandler see
        // each key before the field does, and a true result stops the field from handling it.
        BasicTextField(
            modifier = Modifier.weight(1f).focusRequester(field).onPreviewKeyEvent(keyHandler),
            value = text,
            onValueChange = { v -> onTextChange(state, search, v) },
            singleLine = true,
            textStyle = textStyle,
            cursorBrush = textColor,
            keyboardOptions = imeOptions,
            keyboardActions = imeActions,
            decorationBox = { inner -> decorateField(text, s, inner) },
        )
        // This tests only the string, so a change of selection alone never shows or hides the
        // button.
        if (text.text.isNotEmpty()) {
            BarTooltip(s.browseClearSearch, null, true) {
                clearSearchButton(state, search, this, field, s)
            }
        }
    }
    // La barra de filtros solo aparece con consulta y con grupos, filtros activos o un orden
    // distinto del de por defecto.
    if (!query.isEmpty() && (ui.value.groups.isNotEmpty() || !ui.value.filters.isDefault() || ui.value.sort != SearchSort.BestMatch)) {
        // ui.value is read during composition, so any change to groups, filters or sort recomposes
        // and re-tests this. For example, with a non-empty query, no groups, default filters and
        // BestMatch, the row stays hidden; picking any other sort makes it appear.
        FilterRow(ui = ui.value, search = search)
    }
    // The divider is drawn whether or not the filter row is shown.
    HorizontalDivider(color = Tone.outline)

    // heightIn caps the list at LIST_HEIGHT, while a short result list lets the box shrink below
    // it.
    Box(Modifier.fillMaxWidth().heightIn(max = LIST_HEIGHT)) {
        LazyColumn(
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(8.dp),
            state = listState,
        ) {
            // The list gets the same selected and allChats objects as keyHandler, so keyboard
            // moves and the list stay in step.
            searchListItems(
                rows,
                watch,
                state,
                search,
                ui,
                onOpenSeries,
                scope,
                toast,
                s,
                selected,
                allChats,
            )
        }
        // Drawn after the LazyColumn inside the Box, the scroller sits on top of it and follows
        // the same listState.
        FastScroller(listState)
    }
    // Only the modifier-key label passed into the hint changes by platform.
    val hintKeys = if (OsInfo.isMac) s.keysCmd else s.keysCtrl
    Text(
        s.searchPaletteHint(hintKeys),
        Modifier.padding(horizontal = 20.dp, vertical = 10.dp),
        color = Tone.muted,
        style = MaterialTheme.typography.labelSmall
    )
}
