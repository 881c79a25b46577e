/*
 * Renders one clickable navigation destination whose look follows a selection flag and visible
 * focus. A single interaction source is shared by the press scaling, the focus tracking and the
 * click handler, so all three respond to the same input events. The cell's size and whether the
 * caption appears are read from a composition local. Colors animate toward the chosen or idle
 * tone, and the semantics block mirrors that state for accessibility services.
 */
package com.telronix.desktop.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telronix.ui.components.captionStyle
import com.telronix.ui.components.pressScale
import com.telronix.ui.theme.Motion
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.collectIsFocusVisibleAsState

/** One destination: glyph above an optional caption, on a cell sized by [LocalNavCell] and clipped to
 *  a pill. The chosen state tints glyph and caption with [Tone.accent]; focus-visible (keyboard or
 *  D-pad) adds a [Tone.accent] ring. Compact cells show the glyph only. */
@Composable
internal fun NavCell(
    label: String,
    chosen: Boolean,
    onClick: () -> Unit,
    role: Role,
    modifier: Modifier = Modifier,
    description: String = label,
    glyph: @Composable (Color?) -> Unit,
) {
    // remember keeps one source across recompositions; a fresh one on each pass would drop press
    // and focus state partway through a gesture.
    val interactions = remember { MutableInteractionSource() }
    // Drives the focus ring added in the modifier chain below.
    val focused by interactions.collectIsFocusVisibleAsState()
    val cell = LocalNavCell.current
    // The glyph idles at Tone.text while the caption idles at Tone.muted, so an unchosen caption
    // stays dimmer than its glyph; both fade over the same 150 passed to Motion.standard.
    val iconColor by animateColorAsState(if (chosen) Tone.accent else Tone.text, Motion.standard(150), label = "navIcon")
    val labelColor by animateColorAsState(if (chosen) Tone.accent else Tone.muted, Motion.standard(150), label = "navLabel")
    // Order matters: clip comes before border and clickable so the ring and indication follow the
    // pill, whose corner radius is cell.height / 2 (a 48dp-tall cell gets 24dp corners, fully
    // round ends).
    Column(
        modifier = modifier
            .size(cell.width, cell.height)
            .pressScale(interactions)
            .clip(RoundedCornerShape(cell.height / 2))
            .then(if (focused) Modifier.border(2.dp, Tone.accent, RoundedCornerShape(cell.height / 2)) else Modifier)
            .clickable(interactions, LocalIndication.current, role = role, onClick = onClick)
            .semantics {
                // description defaults to label, so the name is still announced in compact cells
                // where the caption is hidden.
                contentDescription = description
                selected = chosen
                // The qualifier is needed because the role parameter shadows the semantics
                // property.
                this.role = role
            },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The fixed GLYPH_SLOT box keeps glyphs of different intrinsic sizes the same footprint
        // and centered; the glyph receives the animated color.
        Box(Modifier.size(GLYPH_SLOT), contentAlignment = Alignment.Center) { glyph(iconColor) }
        when {
            // Compact cells emit nothing after the glyph.
            cell.compact -> Unit
            else -> {
                Spacer(Modifier.height(2.dp))
                // One line with ellipsis and 4dp side padding keeps long labels inside the cell
                // width.
                Text(
                    text = label,
                    color = labelColor,
                    style = captionStyle(),
                    fontWeight = if (chosen) FontWeight.SemiBold else FontWeight.Medium,
                    textAlign = TextAlign.Center,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(horizontal = 4.dp),
                )
            }
        }
    }
}
