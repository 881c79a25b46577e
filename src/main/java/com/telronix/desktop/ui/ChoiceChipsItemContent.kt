/*
 * Renders one entry of a lazy list as a Material filter chip for a Choice. Its container, label
 * and icon colours fade between the selected and unselected look over 150 ms. A single interaction
 * source is shared by the press-scale effect, the focus-visible ring and the chip itself, so one
 * press or keyboard focus drives all three. An optional description is attached as semantics, and
 * a thin divider follows the chip whose key is "sort".
 */
package com.telronix.desktop.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.telronix.ui.components.pressScale
import com.telronix.ui.theme.Motion
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.collectIsFocusVisibleAsState
import com.telronix.ui.theme.focusRing

/**
 * The list is fixed at construction and each call looks up its entry by position, so index must
 * lie within the bounds of items or the lookup throws.
 */
internal class ChoiceChipsItemContent(
    private val items: List<Choice>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val choice = items[index]
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // remember keeps the same source across recompositions; a new one on each pass would
            // drop the press and focus state that pressScale, focusRing and FilterChip read from
            // it.
            val interactionSource = remember {
                MutableInteractionSource()
            }
            // The chip's selected and unselected colour slots both receive these same animated
            // values, so the chip's own state switch changes nothing and only these animations set
            // its look. For example, selecting a chip fades its container from Transparent to
            // secondaryContainer over 150 ms.
            val containerColor by animateColorAsState(
                targetValue = if (choice.selected) {
                    MaterialTheme.colorScheme.secondaryContainer
                } else {
                    Color.Transparent
                },
                animationSpec = Motion.standard(durationMillis = 150),
                label = "chipBack",
            )
            val labelColor by animateColorAsState(
                targetValue = if (choice.selected) {
                    MaterialTheme.colorScheme.onSecondaryContainer
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                animationSpec = Motion.standard(durationMillis = 150),
                label = "chipInk",
            )
            val iconColor by animateColorAsState(
                targetValue = if (choice.selected) {
                    MaterialTheme.colorScheme.onSecondaryContainer
                } else {
                    MaterialTheme.colorScheme.primary
                },
                animationSpec = Motion.standard(durationMillis = 150),
                label = "chipIcon",
            )
            // A chip focused from the keyboard or a remote wears the focus frame, as cards do.
            val focused by interactionSource.collectIsFocusVisibleAsState()
            val accessibilityDescription = choice.description
            // Keyed on the description text, so the semantics object is rebuilt only when that
            // text changes; a null description yields null and adds no semantics.
            val descriptionSemantics = accessibilityDescription?.let { description ->
                remember(description) {
                    ChoiceChipDescriptionSemantics(description)
                }
            }

            // When descriptionSemantics is null, the modifier chain ends with a plain Modifier,
            // which adds nothing.
            FilterChip(
                selected = choice.selected,
                onClick = choice.onClick,
                label = { ChoiceChipLabel(choice = choice) },
                modifier = Modifier
                    .pressScale(
                        interaction = interactionSource,
                    )
                    .focusRing(focused, FilterChipDefaults.shape)
                    .then(descriptionSemantics?.let { semantics -> Modifier.semantics(properties = semantics) }
                        ?: Modifier),
                leadingIcon = { ChoiceChipIcon(choice = choice, iconColor = iconColor) },
                colors = FilterChipDefaults.filterChipColors(
                    containerColor = containerColor,
                    labelColor = labelColor,
                    iconColor = iconColor,
                    selectedContainerColor = containerColor,
                    selectedLabelColor = labelColor,
                    selectedLeadingIconColor = iconColor,
                ),
                interactionSource = interactionSource,
            )
            // Thin vertical divider after the sort chip
            if (choice.key == "sort") {
                // Only the chip with key "sort" is followed by this 1 by 24 dp bar, which the
                // row's spacing places 8 dp after it.
                Box(
                    modifier = Modifier
                        .width(1.dp)
                        .height(24.dp)
                        .background(Tone.outline),
                )
            }
        }
    }
}
