package com.telronix.desktop.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telronix.data.FeaturedPick
import com.telronix.data.MediaItem
import com.telronix.data.ShelfEntry
import com.telronix.ui.components.pressScale
import com.telronix.ui.theme.FloatingTone
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.floatingBorder

/** Reads the title and the facts as one description, skipping blank parts. */
internal fun featuredDescription(title: String, facts: String, semantics: SemanticsPropertyReceiver) {
    // Blank parts are dropped before joining, so a missing part leaves no stray separator: "Dune"
    // and "Sci-fi" read as "Dune. Sci-fi", while "Dune" with blank facts reads as just "Dune".
    semantics.contentDescription = listOf(title, facts).filter { it.isNotBlank() }
        .joinToString(". ")
}

/** The page only takes focus while it is the current one. */
internal fun featuredFocus(current: Boolean, focusProperties: FocusProperties) {
    // Pages other than the current one cannot take focus, so focus traversal skips them and stays
    // on the current page.
    focusProperties.canFocus = current
}

/** The featured title, cut to two lines with an ellipsis. */
@Composable
internal fun featuredTitle(title: String) {
    // Two lines at most keeps a long title from growing the text block's height.
    Text(title, style = MaterialTheme.typography.displaySmall.copy(fontWeight = FontWeight.SemiBold), color = Tone.text, maxLines = 2, overflow = TextOverflow.Ellipsis)
}

/** What the arrow slot shows inside its visibility animation. */
@Composable
private fun AnimatedVisibilityScope.arrowSlotContent(arrow: @Composable () -> Unit) {
    arrow()
}

/** A round, translucent icon button; the label serves as its content description. */
@Composable
private fun roundButtonContent(size: Dp, press: MutableInteractionSource, onClick: () -> Unit, label: String, icon: ImageVector) =
    Box(
        Modifier
            .size(size)
            .pressScale(press)
            .clip(CircleShape)
            .background(FloatingTone.menu.copy(alpha = 0.85f))
            .border(floatingBorder(), CircleShape)
            .clickable(
                interactionSource = press,
                indication = LocalIndication.current,
                role = Role.Button,
                onClick = onClick,
            )
            .semantics { contentDescription = label },
        contentAlignment = Alignment.Center,
    ) {
        // The icon passes no description of its own because the enclosing box's semantics already
        // carries the label, so it is announced once.
        Icon(icon, null, Modifier.size(22.dp), tint = Tone.text)
    }

/** Wraps a plain media item as a featured pick. */
internal fun featuredFromItem(item: MediaItem) = FeaturedPick(ShelfEntry.File(item))
