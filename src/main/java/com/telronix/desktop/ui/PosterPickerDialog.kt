package com.telronix.desktop.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.telronix.data.MediaItem
import com.telronix.data.PosterPick
import com.telronix.data.VideoCorrection
import com.telronix.online.MetaInfo
import com.telronix.ui.browse.PickerLoad
import com.telronix.ui.browse.posterPickerQuery
import com.telronix.ui.browse.rememberPosterChoices
import com.telronix.ui.browse.rememberSameTitleOthers
import com.telronix.ui.components.TmAlertDialog
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.theme.Tone
import kotlinx.coroutines.launch

/**
 * Lets the user choose a different poster for one movie. [onPick] applies the chosen poster,
 * [onReset] drops an earlier pick or wrong-match mark, and [onDismiss] closes the dialog.
 */
@Composable
fun PosterPickerDialog(
    item: MediaItem,
    correction: VideoCorrection?,
    /** The title/year the item is currently shown with; used to mark the matching choice. */
    shown: MetaInfo?,
    onPick: (PosterPick, List<MediaItem>) -> Unit,
    onReset: () -> Unit,
    onDismiss: () -> Unit,
) {
    val s = LocalStrings.current
    var attempt by remember { mutableIntStateOf(0) }

    // Keyed on the item and the corrected title, so the lookup follows a title correction.
    val query = remember(item.id, correction?.title) {
        posterPickerQuery(item, correction)
    }
    // Retry bumps `attempt`, which makes the choices load again.
    val load = rememberPosterChoices(query, attempt)
    // Same-title companions the pick can also be applied to.
    val others = rememberSameTitleOthers(item)
    val first = remember { FocusRequester() }

    TmAlertDialog(
        onDismiss = onDismiss,
        dismissButton = {
            if (correction?.pick != null || correction?.wrongMatch == true) {
                TextButton(onClick = onReset) { Text(s.posterReset) }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(s.commonCancel) }
        },
        title = { Text(s.posterChoose) },
    ) {
        PosterPickerBody(
            load = load,
            shown = shown,
            correction = correction,
            others = others,
            first = first,
            onPick = onPick,
            onRetry = { attempt++ },
        )
    }

    // The first focus target may not be attached yet when the load changes, so focus is
    // requested again over up to five frames until a request goes through.
    LaunchedEffect(load) {
        repeat(5) {
            withFrameNanos { }
            // requestFocus throws while the requester is not attached to any node, so runCatching
            // turns that into another try on the next frame. After five failed frames the effect
            // gives up without focusing anything, as in the Loading state or an empty Ready list,
            // where no node uses the requester.
            if (runCatching { first.requestFocus() }.isSuccess) return@LaunchedEffect
        }
    }
}

/**
 * The picker's body without the dialog chrome: a note, the optional "also for the others"
 * checkbox, and the loading state, a message with optional retry, or the list of choices.
 */
@Composable
fun PosterPickerBody(
    load: PickerLoad,
    shown: MetaInfo?,
    correction: VideoCorrection?,
    /** The movie's same-title companions; when the checkbox is ticked the pick is applied
     *  to them as well. */
    others: List<MediaItem>,
    first: FocusRequester,
    onPick: (PosterPick, List<MediaItem>) -> Unit,
    onRetry: () -> Unit,
) {
    val s = LocalStrings.current
    // Off by default: the pick applies to this movie only unless the user ticks the box.
    var alsoOthers by remember { mutableStateOf(false) }
    // Set once a row is picked so a repeated Select can't pick a second time.
    var chosen by remember { mutableStateOf(false) }
    // This is null unless the load is Ready. It only gates the "also for the others" checkbox.
    val proposal = (load as? PickerLoad.Ready)?.choices
    Column(
        Modifier.width(480.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            s.posterNote,
            color = Tone.muted,
            style = MaterialTheme.typography.bodySmall,
        )
        // Only offered when there are choices and someone else to apply them to.
        if (!proposal.isNullOrEmpty() && others.isNotEmpty()) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .testTag("poster-others")
                    .clickable { alsoOthers = !alsoOthers },
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(alsoOthers, onCheckedChange = { alsoOthers = it })
                Text(s.posterOthers(others.size))
            }
        }
        when (load) {
            PickerLoad.Loading -> Row(
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CircularProgressIndicator(Modifier.width(18.dp), strokeWidth = 2.dp)
                Spacer(Modifier.width(12.dp))
                Text(s.commonLoading, color = Tone.muted)
            }
            is PickerLoad.Message -> Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The weight lets the message take the remaining width, which keeps the retry
                // button on the row.
                Text(load.text, Modifier.weight(1f), color = Tone.muted)
                if (load.canRetry) {
                    // The retry button takes the dialog's first focus target, so a retryable
                    // message gets keyboard focus.
                    TextButton(onClick = onRetry, modifier = Modifier.focusRequester(first)) {
                        Text(s.commonTryAgain)
                    }
                }
            }
            is PickerLoad.Ready -> if (load.choices.isEmpty()) {
                Text(s.posterNone, color = Tone.muted)
            } else {
                val listState = rememberLazyListState()
                val scope = rememberCoroutineScope()
                val choices = load.choices
                // The first row reuses the dialog's focus requester.
                val requesters = remember(choices) {
                    // Keyed on the choices so a new list gets fresh requesters. Index 0 shares
                    // `first` with the retry button, and only one of the two is ever composed, so
                    // the dialog's focus effect lands on whichever is shown.
                    List(choices.size) { if (it == 0) first else FocusRequester() }
                }
                // Scrolls to the target row and focuses it; always reports the key as handled,
                // so focus doesn't leave the list at its ends.
                val goTo: (Int) -> Boolean = { to ->
                    if (to in requesters.indices) {
                        // The scroll runs in a coroutine because scrollAndFocus suspends. An index
                        // outside the list, above the first row or below the last, launches
                        // nothing but is still reported as handled.
                        scope.launch { scrollAndFocus(listState, to, requesters) }
                    }
                    true
                }
                LazyColumn(
                    Modifier.heightIn(max = 460.dp),
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Keys must be unique within the list, so two choices with the same show and
                    // tmdbId cannot both appear. Stable keys also keep each row's `focused` state
                    // with its choice rather than with its position.
                    itemsIndexed(choices, key = { _, c -> "${c.show}:${c.tmdbId}" }) { i, c ->
                        val mine = shown != null &&
                            c.bestTitle == shown.title &&
                            (c.year == 0 || c.year == shown.year)
                        // This row is the poster already picked for the movie.
                        val pickedBackdrop = correction?.pick?.backdrop
                        val isChosen = pickedBackdrop != null &&
                            pickedBackdrop.show == c.show &&
                            pickedBackdrop.path == c.backdropPath
                        val focus = requesters[i]
                        var focused by remember { mutableStateOf(false) }
                        Box(
                            // Up/Down move between rows through goTo so the target is scrolled into view.
                            Modifier
                                .fillMaxWidth()
                                .onPreviewKeyEvent { e ->
                                    if (e.type != KeyEventType.KeyDown) {
                                        false
                                    } else {
                                        when (e.key) {
                                            Key.DirectionUp -> goTo(i - 1)
                                            Key.DirectionDown -> goTo(i + 1)
                                            else -> false
                                        }
                                    }
                                },
                        ) {
                        // The row already picked is disabled, so it cannot be picked again. The
                        // `chosen` guard covers every other row.
                        Button(
                            onClick = {
                                if (!chosen) {
                                    // Set before onPick so a second click or Select that arrives
                                    // before the dialog closes is ignored. It is never reset here,
                                    // so this body allows at most one pick.
                                    chosen = true
                                    onPick(
                                        c.pick,
                                        if (alsoOthers) others else emptyList(),
                                    )
                                }
                            },
                            modifier = Modifier
                                .focusRequester(focus)
                                .onFocusChanged { focused = it.isFocused },
                            enabled = !isChosen,
                            colors = tmButtonColors(),
                            shape = Tone.buttonShape,
                            contentPadding = Tone.buttonPadding,
                        ) {
                            PosterThumb(c.poster)
                            Spacer(Modifier.width((Tone.gap - 2).dp))
                            Column {
                                Text(
                                    buildString {
                                        append(c.bestTitle)
                                        // Year 0 is treated as unknown and left out, so a row
                                        // reads "Title (1999)" or just "Title".
                                        if (c.year != 0) append(" (").append(c.year).append(")")
                                    },
                                    style = MaterialTheme.typography.bodyLarge,
                                )
                                // Unspecified lets the sub lines take the button's content color
                                // while the row is focused. Unfocused rows use the muted tone.
                                val subColor = if (focused) Color.Unspecified else Tone.muted
                                when {
                                    isChosen -> Text(
                                        s.posterChosen,
                                        color = subColor,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                    // "Current" is shown only when the row is not already the
                                    // chosen one. A choice with year 0 counts as matching the
                                    // shown title whatever the shown year is.
                                    mine -> Text(
                                        s.posterCurrent,
                                        color = subColor,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                                // Language and original title help tell apart entries with
                                // the same title and year.
                                val ident = c.metaLanguage?.uppercase()
                                    ?.takeIf { it.isNotBlank() && it != "XX" }
                                    ?.let { s.callMetaLang(it) }
                                // The original title is shown only when it differs from the title
                                // already displayed above it.
                                val hasTitle = !c.originalTitle.isNullOrBlank() &&
                                    c.originalTitle != c.bestTitle
                                if (ident != null || hasTitle) {
                                    Text(
                                        buildString {
                                            ident?.let { append(it) }
                                            if (hasTitle) {
                                                // The separator appears only when both parts are
                                                // present, giving "<language> · <original title>".
                                                if (ident != null) append(" · ")
                                                append(c.originalTitle)
                                            }
                                        },
                                        color = subColor,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                            }
                        }
                        }
                    }
                }
            }
        }
    }
}
