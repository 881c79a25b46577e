/*
 * Builds the pieces of a desktop home screen: a sideways-scrolling card row, a round arrow button,
 * the brand mark, a text link and a line shown when sync has stalled. Each clickable piece keeps
 * one remembered MutableInteractionSource, which it gives to both hoverable and clickable, so
 * hover state drives its look while the click goes to the caller's lambda. Colours come from Tone
 * throughout.
 */
package com.telronix.desktop.ui

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudOff
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telronix.ui.components.edgeFade
import com.telronix.ui.theme.Tone

/** A horizontal strip of cards with faded edges. */
@Composable
private fun Strip(
    side: Dp,
    content: androidx.compose.foundation.lazy.LazyListScope.() -> Unit,
) {
    // The same state goes to LazyRow and to edgeFade, so the fade reads the scroll position the
    // row really has.
    val strip = rememberLazyListState()
    // The start padding is side and the end padding is side + 8.dp, the same two widths given to
    // edgeFade. With side = 16.dp the row is inset 16dp at the start and 24dp at the end.
    LazyRow(
        state = strip,
        modifier =
            Modifier
                .edgeFade(strip, side, side + 8.dp)
                .remembersRemoteItem(),
        contentPadding = PaddingValues(start = side, end = side + 8.dp, top = 8.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(CARD_GAP),
        content = content,
    )
}

/**
 * At 0.dp, spacedBy puts no space between cards, so they sit edge to edge.
 */
internal val CARD_GAP = 0.dp

/**
 * Diameter of the round arrow button.
 */
private val STRIP_ARROW = 44.dp

/**
 * The outer Box takes the caller's modifier for placement, and the inner Box is the fixed 44dp
 * circle. Alpha is set in graphicsLayer, so it changes only drawing, not size or hit testing.
 */
@Composable
private fun StripArrow(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    label: String,
    modifier: Modifier,
    alpha: Float,
    onClick: () -> Unit,
) {
    // Sharing this source between hoverable and clickable means one source reports both hover and
    // press.
    val interactions = remember { MutableInteractionSource() }
    val hovered by interactions.collectIsHoveredAsState()
    Box(modifier = modifier) {
        Box(
            modifier =
                Modifier
                    .size(STRIP_ARROW)
                    .graphicsLayer { this.alpha = alpha }
                    // Never a focus stop.
                    .focusProperties { canFocus = false }
                    .clip(CircleShape)
                    .background(
                        if (hovered) {
                            Tone.surfaceHigh
                        } else {
                            Tone.surfaceHigh.copy(alpha = 0.88f)
                        },
                    ).border(1.dp, Tone.outline, CircleShape)
                    .hoverable(interactions)
                    .clickable(
                        interactionSource = interactions,
                        indication = null,
                        role = Role.Button,
                        onClick = onClick,
                    ),
            contentAlignment = androidx.compose.ui.Alignment.Center,
        ) {
            // The label also serves as the icon's accessibility text.
            Icon(icon, contentDescription = label, modifier = Modifier.size(26.dp), tint = Tone.text)
        }
    }
}

/**
 * The caller's modifier reaches Wordmark, and a semantics block is chained after it.
 */
@Composable
private fun HomeBrand(
    modifier: Modifier = Modifier,
) {
    WithFixedScheme(Phosphor) {
        Wordmark(fontSize = 34.sp, modifier = modifier.semantics { contentDescription = "" })
    }
}

/** A "See all" tap: the action link itself. */
@Composable
private fun SeeAllLink(
    label: String,
    onClick: () -> Unit,
) {
    // One source feeds both hover tracking and the click, as in StripArrow.
    val interactions = remember { MutableInteractionSource() }
    val hovered by interactions.collectIsHoveredAsState()
    // The underline marks the hover.
    val underline = hovered
    // A damping ratio of 0.7 is below 1, so the scale may pass 1.05 slightly before it settles,
    // and low stiffness makes the move slow.
    val scale by animateFloatAsState(
        targetValue = if (hovered) 1.05f else 1f,
        animationSpec = spring(dampingRatio = 0.7f, stiffness = Spring.StiffnessLow),
    )
    // The text colour and the underline both use ink, so they fade together even though the
    // underline itself shows at once.
    val ink by animateColorAsState(if (hovered) Tone.text else Tone.muted)
    Text(
        label,
        modifier =
            Modifier
                .graphicsLayer {
                    scaleX = scale
                    scaleY = scale
                }.hoverable(interactions)
                .clickable(
                    interactionSource = interactions,
                    indication = null,
                    role = Role.Button,
                    onClick = onClick,
                ).padding(horizontal = 2.dp, vertical = 2.dp)
                .drawBehind {
                    if (underline) {
                        // The bar is 2dp tall at the bottom edge: at density 1 with a height of
                        // 20px, it starts at y = 18px.
                        drawRect(
                            color = ink,
                            topLeft = Offset(0f, size.height - 2.dp.toPx()),
                            size = Size(size.width, 2.dp.toPx()),
                        )
                    }
                },
        style =
            MaterialTheme.typography.labelLarge.copy(
                color = ink,
                fontWeight = FontWeight.SemiBold,
            ),
    )
}

/**
 * A row with an icon, a message and a Refresh link, inset by side on the left and right.
 */
@Composable
private fun HomeStalledLine(
    side: Dp,
    onRefresh: () -> Unit,
) {
    Row(
        modifier = Modifier.padding(start = side, top = 10.dp, end = side, bottom = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // The icon has no description, so screen readers skip it and read the text beside it.
        Icon(Icons.Outlined.CloudOff, contentDescription = null, tint = Tone.textTertiary)
        Text(
            "Trakt is offline — retrying in the background",
            color = Tone.textSecondary,
            style = MaterialTheme.typography.bodySmall,
        )
        // Refresh reuses SeeAllLink, so it gets the same hover scale, colour and underline.
        SeeAllLink("Refresh", onRefresh)
    }
}
