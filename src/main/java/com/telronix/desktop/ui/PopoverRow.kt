/*
 * Renders one clickable popover entry as a single Compose row: icon, a label that fills the free
 * width, then an optional shortcut and badge at the end. One remembered interaction source feeds
 * both the click handling and the focus-visible state, so the background reacts to the same focus
 * the click modifier tracks. The ink color drives the icon, label and badge styling.
 */
package com.telronix.desktop.ui

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.collectIsFocusVisibleAsState

// A focusable popover row with an icon, a label, an optional shortcut and an optional badge.
@Composable
internal fun PopoverRow(
    icon: ImageVector,
    label: String,
    badge: String?,
    modifier: Modifier = Modifier,
    ink: Color = Tone.text,
    shortcut: String? = null,
    onClick: () -> Unit
) {
    // Remembered so the same source survives recomposition; a new one each time would drop the
    // tracked focus and the highlight with it.
    val interactionSource = remember { MutableInteractionSource() }
    // Read by delegation, so each change in this state recomposes the row and swaps its
    // background.
    val focused by interactionSource.collectIsFocusVisibleAsState()
    // Modifier order matters here: the outer 6 dp padding sits before the clip and clickable, so
    // the click area is inset too, while the inner 12 dp padding comes after them, keeping the
    // whole pill clickable.
    Row(
        modifier = modifier
            .fillMaxWidth()
            // 6 dp side inset pulls the pill in from the panel edge.
            .padding(horizontal = 6.dp)
            .height(POPOVER_ROW)
            .clip(RoundedCornerShape(14.dp))
            // Keyboard focus floats a surface pill behind the row.
            .background(if (focused) Tone.surfaceHigh else Color.Transparent)
            .clickable(
                interactionSource = interactionSource,
                indication = LocalIndication.current,
                role = Role.Button,
                onClick = onClick
            )
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null description leaves the icon unlabeled for accessibility.
        Icon(icon, null, Modifier.size(20.dp), tint = ink)
        // Weight 1 hands the label all width left after the fixed items, so a long label
        // ellipsizes on one line.
        Text(
            label,
            style = MaterialTheme.typography.bodyMedium,
            color = ink,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        // A null shortcut adds no child, so no extra 12 dp gap appears.
        if (shortcut != null) {
            Text(shortcut, style = MaterialTheme.typography.labelSmall, color = Tone.muted)
        }
        if (badge != null) {
            // Clip comes before background so the accent fills a round-ended pill, and the padding
            // after it lies inside that pill.
            Text(
                badge,
                style = MaterialTheme.typography.labelMedium,
                // A badge with the default ink sits on an accent pill, so its text uses
                // the on-accent ink; other inks color the badge text directly.
                color = if (ink == Tone.text) Tone.onAccent else ink,
                modifier = Modifier.clip(CircleShape)
                    .background(if (ink == Tone.text) Tone.accent else Color.Transparent)
                    .padding(horizontal = 8.dp, vertical = 2.dp)
            )
        }
    }
}
