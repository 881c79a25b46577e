/*
 * Renders two small Home screen pieces: a brand lock-up row and a clickable "see all" label with a
 * chevron. The link drives hover, focus and press flags from one shared interaction source. Those
 * flags feed an animated scale and an animated color, and the same flags decide whether an
 * underline is drawn behind the row.
 */
package com.telronix.desktop.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.telronix.ui.components.BrandLayout
import com.telronix.ui.components.BrandLockup
import com.telronix.ui.components.BrandSize
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.FocusVisibility
import com.telronix.ui.theme.Motion
import com.telronix.ui.theme.Tone

/** The lock-up size used on Home. */
private val HOME_BRAND: BrandSize = BrandSize.Md

/** The brand lock-up row on Home; hidden on the big screen. */
@Composable
internal fun HomeBrand(modifier: Modifier = Modifier) {
    // Returning before the Row means nothing is emitted on the big screen, so the lock-up takes no
    // layout space there.
    if (BigScreen.on) return
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        BrandLockup(size = HOME_BRAND, layout = BrandLayout.Row, tagline = false)
    }
}

/**
 * The "see all" affordance: a small label + chevron that underlines on focus and scales
 * subtly on hover/press.
 */
@Composable
internal fun SeeAllLink(label: String, onClick: () -> Unit) {
    // One remembered source is passed to both hoverable and clickable, so hover, focus and press
    // are all read from the same stream and survive recomposition.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    val focused by interactionSource.collectIsFocusedAsState()
    val pressed by interactionSource.collectIsPressedAsState()
    val active = hovered || focused || pressed
    val reduced = Motion.reduced
    // The order of the branches matters. Reduced motion pins the scale at 1 regardless of
    // interaction, and press wins over hover or focus, so hovered-and-pressed gives 0.97 rather
    // than 1.05.
    val scale by animateFloatAsState(
        targetValue = when {
            reduced -> 1f
            pressed -> 0.97f
            active -> 1.05f
            else -> 1f
        },
        animationSpec = Motion.standard(150),
        label = "seeAllScale",
    )
    // The same animated ink colors the text, tints the chevron and draws the underline, so all
    // three fade together.
    val ink by animateColorAsState(
        if (active) Tone.accent else Tone.muted,
        animationSpec = Motion.standard(150),
        label = "seeAllInk",
    )
    val underline = focused && FocusVisibility.visible
    Row(
        modifier = Modifier
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .hoverable(interactionSource)
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                role = Role.Button,
                onClick = onClick,
            )
            .pointerHoverIcon(PointerIcon.Hand)
            .padding(horizontal = 4.dp, vertical = 8.dp)
            .drawBehind { if (underline) drawFocusUnderline(ink) },
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, style = MaterialTheme.typography.labelLarge, color = ink, maxLines = 1)
        Icon(TmIcons.ChevronRight, null, Modifier.size(18.dp), tint = ink)
    }
}
