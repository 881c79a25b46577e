package com.telronix.desktop.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telronix.data.FeaturedPick
import com.telronix.data.SeriesShelf
import com.telronix.i18n.Messages

/** One carousel arrow: a round button whose icon carries the action. */
@Composable
internal fun ArrowButton(icon: ImageVector, label: String, onClick: () -> Unit) =
    RoundButton(icon, label, ARROW_SIZE, onClick)

/** Arrow slot of fixed size: the box keeps its place while the arrow
 *  fades in and out. */
@Composable
internal fun ArrowSlot(shown: Boolean, arrow: @Composable () -> Unit) {
    Box(Modifier.size(ARROW_SIZE)) {
        AnimatedVisibility(shown, enter = fadeIn(), exit = fadeOut()) { arrow() }
    }
}

/** A round frosted-glass button with a label tooltip. */
@Composable
internal fun RoundButton(icon: ImageVector, label: String, size: Dp, onClick: () -> Unit) {
    // Remembered so the same source survives recomposition and the pill keeps its hover and press
    // state.
    val press = remember { MutableInteractionSource() }
    BarTooltip(label, null) {
            LiquidGlassPill(
                shape = CircleShape,
                elevation = 22.dp,
                onClick = onClick,
                interactionSource = press,
                contentPadding = PaddingValues(0.dp),
                liftOnHover = true,
                modifier = Modifier.size(size),
            ) {
                // The pill has zero padding, so this box fills the circle to center the icon.
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Icon(
                        icon,
                        contentDescription = label,
                        tint = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.88f),
                        modifier = Modifier.size(26.dp),
                    )
                }
            }
    }
}

/** The factual line under a featured title: year (skipped for series or when
 *  already in the title), what makes the pick (season / version count), the
 *  first quality tag, and the chat line. Every piece optional, filled only. */
internal fun featuredFacts(pick: FeaturedPick, title: String, chat: String, s: Messages): String {
    val item = pick.item
    val series = pick.series
    val episode = SeriesShelf.episodeOf(item)
    // The year shows only for a movie, and only when its digits are not already in the title:
    // "Heat 1995" with year 1995 shows no year.
    val year = episode.year?.takeIf { series == null && !title.contains(it.toString()) }?.toString()
    // A series names its highest season; a single movie names its versions instead.
    val what = if (series != null) {
        // No seasons, or a highest season number of 0 or below, leaves this piece out.
        series.seasons.maxOfOrNull { it.number }?.takeIf { it > 0 }?.let { s.seriesSeason(it) }
    } else {
        // A single version says nothing; two or more show the count.
        item.versions.size.takeIf { it > 1 }?.let(s::detailVersions)
    }
    // Null pieces and a blank chat line are dropped, so no stray separators appear; if all are
    // missing, the result is an empty string.
    return listOfNotNull(year, what, item.qualityTags.firstOrNull(), chat.ifBlank { null })
        .joinToString("  ·  ")
}
