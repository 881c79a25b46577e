/*
 * Draws one row of a lazy list of poster choices, as an object the list calls with a row index.
 * The row takes its choice from items and its focus requester from requesters at that same index,
 * so requesters must be at least as long as items. Focus changes set the border, and Up/Down
 * key-downs pass the neighbouring index to goTo. A click writes the choice and others into the two
 * shared states before calling onPick. The row shows a thumbnail, a title, a facts line and an
 * optional overview, and marks the current choice.
 */
package com.telronix.desktop.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.telronix.data.VideoCorrection
import com.telronix.i18n.Messages
import com.telronix.online.MetaInfo
import com.telronix.online.PosterChoice
import com.telronix.ui.browse.PosterChoiceThumb
import com.telronix.ui.browse.isCurrentChoice
import com.telronix.ui.browse.posterChoiceFacts
import com.telronix.ui.theme.Tone

/**
 * chosen and alsoOthers are owned by the caller; this class only writes them, on click.
 */
private class PosterPickerItemContent(
    private val items: List<PosterChoice>,
    private val shown: MetaInfo?,
    private val correction: VideoCorrection?,
    private val requesters: List<FocusRequester>,
    private val goTo: (Int) -> Unit,
    private val onPick: (PosterChoice, List<PosterChoice>) -> Unit,
    private val others: List<PosterChoice>,
    private val chosen: MutableState<PosterChoice?>,
    private val alsoOthers: MutableState<List<PosterChoice>>,
    private val s: Messages,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // index must be a valid position in both items and requesters, or the lookup throws.
        val c = items[index]
        // Decided against shown and correction; when true it adds a prefix to the facts line and
        // colours that line with the accent tone.
        val current = isCurrentChoice(c, shown, correction)
        // Kept per row and false until the first focus event; it makes the border 2.dp accent when
        // focused and 1.dp outline otherwise.
        var focused by remember { mutableStateOf(false) }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("choice-${c.tmdbId}")
                .focusRequester(requesters[index])
                .onFocusChanged { focused = it.isFocused }
                // Arrow keys move focus to the neighbouring choice
                .onKeyEvent { e ->
                    if (e.type != KeyEventType.KeyDown) return@onKeyEvent false
                    // Returning true consumes the key-down; any other key returns false and stays
                    // available to other handlers.
                    when (e.key) {
                        // No bounds check here: at index 0, goTo receives -1.
                        Key.DirectionUp -> {
                            goTo(index - 1)
                            true
                        }
                        // On the last row, goTo receives items.size.
                        Key.DirectionDown -> {
                            goTo(index + 1)
                            true
                        }
                        else -> false
                    }
                }
                .border(
                    if (focused) 2.dp else 1.dp,
                    if (focused) Tone.accent else Tone.outline,
                    RoundedCornerShape(8.dp),
                )
                .clickable {
                    // Both shared states are set before onPick runs, with the same others list
                    // passed to the callback.
                    chosen.value = c
                    alsoOthers.value = others
                    onPick(c, others)
                }
                .padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The thumbnail is fixed at 56.dp wide; the weighted column takes the remaining width
            // after the 12.dp spacing.
            PosterChoiceThumb(c, width = 56.dp)
            Column(Modifier.weight(1f)) {
                Text(
                    c.title,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // For the current choice the line reads posterCurrent, then "  ·  ", then the
                // facts; other choices show the facts alone.
                val prefix = if (current) "${s.posterCurrent}  ·  " else ""
                Text(
                    prefix + posterChoiceFacts(c),
                    style = MaterialTheme.typography.bodySmall,
                    color = if (current) Tone.accent else Tone.muted,
                )
                // A blank overview adds no Text at all, so the row is shorter; otherwise the
                // overview is cut at two lines with an ellipsis.
                if (c.overview.isNotBlank()) {
                    Text(
                        c.overview,
                        style = MaterialTheme.typography.bodySmall,
                        color = Tone.muted,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
    }
}
