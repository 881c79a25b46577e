/*
 * Draws one row of the search palette by switching on the PaletteRow variant. Rows that can be
 * picked share one modifier that fills the width, rounds and clips the corners, calls onHover when
 * the pointer enters and calls onClick when clicked. The selected flag turns on the highlight for
 * these rows. Heading, Skeleton and Note rows ignore that modifier and the flag, so they never
 * highlight or react to hover or click. A Note row can still show a retry button.
 */
package com.telronix.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telronix.data.ChatBrief
import com.telronix.data.MediaItem
import com.telronix.ui.browse.ChatAvatar
import com.telronix.ui.browse.GlobalSearchState
import com.telronix.ui.browse.SearchResultCard
import com.telronix.ui.browse.SearchResultSkeleton
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.Corner
import com.telronix.ui.theme.Tone

/**
 * The progress lambda only reaches video cards. onRemove is used only by Recent rows, through
 * their trailing slot. onRetry is used only by Note rows that ask for a retry.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
@Suppress("LongParameterList")
internal fun PaletteLine(
    row: PaletteRow,
    ui: GlobalSearchState,
    selected: Boolean,
    progress: (MediaItem) -> Float,
    onHover: () -> Unit,
    onClick: () -> Unit,
    onRemove: () -> Unit,
    onRetry: () -> Unit,
) {
    // These are the localized strings for the current composition. They supply the show-all chats
    // label, the retry label and the text for the recent-query trailing slot.
    val s = LocalStrings.current
    // The clip comes before background and clickable, so the Chat row's selection fill and the
    // click indication both stay inside the rounded corners.
    val rowModifier =
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(Corner.medium))
            .onPointerEvent(PointerEventType.Enter) { onHover() }
            .clickable(onClick = onClick)

    // Chat rows paint their own selection fill, at 0.18 alpha of the focus colour, onto the shared
    // modifier. MoreChats, Recent, Action, GoTo and Link rows pass the selected flag to
    // SimpleLine, and Video rows pass it to SearchResultCard.
    when (row) {
        is PaletteRow.Heading ->
            Text(
                row.text,
                color = Tone.muted,
                style = MaterialTheme.typography.labelLarge,
                modifier =
                    Modifier
                        .padding(start = 12.dp, top = 12.dp, bottom = 4.dp)
                        .semantics { heading() },
            )

        is PaletteRow.Chat ->
            Row(
                rowModifier.background(
                    if (selected) Tone.focusFill.copy(alpha = 0.18f) else Color.Transparent,
                ).padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The avatar is built from a ChatBrief derived from the row's chat and drawn at 32
                // dp.
                ChatAvatar(ChatBrief.of(row.chat), 32.dp)
                // With weight 1f the text column takes the width left after the avatar and the
                // spacing, which gives the title a fixed bound to ellipsize against.
                Column(Modifier.weight(1f)) {
                    // The title is limited to one line with an ellipsis, so a long chat name
                    // cannot make this row taller than the others.
                    Text(
                        row.chat.title,
                        color = Tone.text,
                        style = MaterialTheme.typography.bodyLarge,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The chat kind label is also limited to one line, but it is cut off without
                    // an ellipsis.
                    Text(
                        row.chat.kind.label,
                        color = Tone.muted,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                    )
                }
            }

        is PaletteRow.MoreChats ->
            SimpleLine(TmIcons.chevronDown, s.searchShowAllChats(row.count), selected, rowModifier)

        is PaletteRow.Video ->
            SearchResultCard(
                group = row.group,
                chats = ui.chats,
                progress = progress,
                modifier = rowModifier,
                selected = selected,
                52.dp,
            )

        is PaletteRow.Skeleton -> SearchResultSkeleton(Modifier, 52.dp)

        is PaletteRow.Note ->
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight lets the note text wrap in the remaining width while the retry button
                // stays at the end of the row.
                Text(
                    row.text,
                    color = Tone.muted,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f),
                )
                // The retry button appears only when the note sets retry, and it calls onRetry,
                // not onClick.
                if (row.retry) {
                    // The button label comes from retryLabel, which uses the current localized
                    // strings.
                    TextButton(onClick = onRetry) { retryLabel(s) }
                }
            }

        is PaletteRow.Recent ->
            SimpleLine(
                TmIcons.history,
                row.query,
                selected,
                rowModifier,
                trailing = { recentTrailing(onRemove, s, row) },
            )

        is PaletteRow.Action -> SimpleLine(TmIcons.search, row.text, selected, rowModifier)
        is PaletteRow.GoTo -> SimpleLine(row.place.icon, row.place.label, selected, rowModifier)
        is PaletteRow.Link ->
            SimpleLine(
                TmIcons.send,
                row.offer.label,
                selected,
                rowModifier,
                trailing = { linkTrailing(row) },
            )
    }
}
