package com.telronix.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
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
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.FloatingTone
import com.telronix.ui.theme.Motion
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.collectIsFocusVisibleAsState
import com.telronix.ui.theme.floatingBorder
import com.telronix.ui.theme.focusRing

/** Measures of the controls floating over a page (the chat's top buttons and bottom bar). */
object FloatingChrome {
    val button = 44.dp
    val labelledBar = 60.dp
    val labelledIcon = 52.dp
    val shadow = 8.dp
}

/** Shrinks a control a little while it is pressed, so a click is felt; still under reduced motion. */
fun Modifier.pressScale(interaction: InteractionSource): Modifier = composed {
    val pressed by interaction.collectIsPressedAsState()
    val scale by animateFloatAsState(if (pressed && !Motion.reduced) 0.95f else 1f, Motion.standard(100), label = "press")
    graphicsLayer { scaleX = scale; scaleY = scale }
}

/** A round floating button with a tip naming it (and its [shortcut]). */
@Composable
fun FloatingRoundButton(
    icon: ImageVector,
    onClick: () -> Unit,
    label: String,
    shortcut: String? = null,
    modifier: Modifier = Modifier,
) {
    val press = remember { MutableInteractionSource() }
    val focused by press.collectIsFocusVisibleAsState()
    IconTip(label, modifier, shortcut) {
        Box(
            Modifier.size(FloatingChrome.button).pressScale(press)
                .shadow(FloatingChrome.shadow, CircleShape).clip(CircleShape)
                .background(FloatingTone.menu).border(floatingBorder(), CircleShape).focusRing(focused, CircleShape)
                .clickable(press, androidx.compose.material3.ripple(), role = Role.Button, onClick = onClick)
                .semantics { contentDescription = label },
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, Modifier.size(22.dp), tint = Tone.text)
        }
    }
}

/**
 * One button of a floating bar: the icon, with a [caption] under it when given. [active] marks
 * an on state (a favourite) with a tinted fill; [iconContent] replaces the plain icon.
 */
@Composable
fun FloatingBarIcon(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tint: Color = Tone.text,
    enabled: Boolean = true,
    caption: String? = null,
    shortcut: String? = null,
    active: Boolean = false,
    iconContent: (@Composable () -> Unit)? = null,
) {
    val press = remember { MutableInteractionSource() }
    val focused by press.collectIsFocusVisibleAsState()
    val cell: @Composable () -> Unit = {
        // Round unless a long caption widens it to a pill, its ends padded clear of the rounding.
        Column(
            modifier.height(FloatingChrome.labelledIcon).widthIn(min = FloatingChrome.labelledIcon).pressScale(press).clip(CircleShape)
                .background(if (active) Tone.accent.copy(alpha = 0.16f) else Color.Transparent).focusRing(focused, CircleShape)
                .clickable(press, androidx.compose.material3.ripple(), enabled, role = Role.Button, onClick = onClick)
                .semantics { contentDescription = label }
                .graphicsLayer { alpha = if (enabled) 1f else 0.4f }.padding(horizontal = 10.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            if (iconContent != null) iconContent() else Icon(icon, null, Modifier.size(22.dp), tint = tint)
            if (caption != null) Text(caption, style = captionStyle(), color = tint, maxLines = 1)
        }
    }
    // A shortcut is only learnt from a tip; cells without one get theirs from the caller.
    if (shortcut != null) IconTip(label, shortcut = shortcut) { cell() } else cell()
}

/** A star that is [filled] or outlined, in the matching tint, popping briefly as it fills. */
@Composable
fun StarIcon(filled: Boolean, filledIcon: ImageVector, outlineIcon: ImageVector, filledTint: Color, outlineTint: Color) {
    val scale by animateFloatAsState(
        if (filled && !Motion.reduced) 1f else 0.9f,
        androidx.compose.animation.core.spring(dampingRatio = 0.4f), label = "star",
    )
    Icon(
        if (filled) filledIcon else outlineIcon, null,
        Modifier.size(22.dp).graphicsLayer { scaleX = scale; scaleY = scale },
        tint = if (filled) filledTint else outlineTint,
    )
}

/** Where a popover hangs from: put [modifier] on the control, then read [bounds] to place it. */
class PopoverAnchor {
    /** The control's bounds in the window; null until it is laid out. */
    var bounds: Rect? = null
        private set

    val modifier: Modifier = Modifier.onGloballyPositioned { bounds = it.boundsInWindow() }
}

/**
 * An icon that turns accent-coloured when [selected]. [active] and [tint] are the same
 * choice for callers that decide the colour themselves.
 */
@Composable
fun SelectableIcon(
    icon: ImageVector,
    selected: Boolean = false,
    size: Dp = 24.dp,
    unselectedTint: Color = Tone.muted,
    active: Boolean = selected,
    tint: Color = if (active) Tone.accent else unselectedTint,
) {
    Icon(icon, contentDescription = null, Modifier.size(size), tint = tint)
}

/** The small text under nav and bar icons. */
@Composable
fun captionStyle(): TextStyle = MaterialTheme.typography.labelSmall.copy(fontSize = 11.sp, letterSpacing = 0.sp)

/** The round accent button that opens the chat chooser, with its keyboard [shortcut] in the tip. */
@Composable
fun ChooseChatsButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 40.dp,
    shortcut: String? = null,
    shortcutLabel: String? = shortcut,
    focusRequester: FocusRequester? = null,
) {
    val label = LocalStrings.current.chooseChats
    val press = remember { MutableInteractionSource() }
    IconTip(label, modifier, shortcutLabel) {
        Box(
            Modifier.size(size).pressScale(press)
                .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
                .clip(CircleShape).background(Tone.accent)
                .clickable(press, androidx.compose.material3.ripple(), role = Role.Button, onClick = onClick)
                .semantics { contentDescription = label },
            contentAlignment = Alignment.Center,
        ) {
            Icon(TmIcons.chatsMany, null, Modifier.size(size * 0.5f), tint = Tone.onAccent)
        }
    }
}

/** The profile menu's rollup: how many videos are in progress, watched, and chats starred; each opens its list. */
@Composable
fun ViewingSummary(
    watching: Int,
    watched: Int,
    favourites: Int,
    onContinue: () -> Unit,
    onWatched: () -> Unit,
    onFavourites: () -> Unit,
) {
    val s = LocalStrings.current
    Row(Modifier.padding(horizontal = 8.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        listOf(
            Triple(watching, s.viewingWatching, onContinue),
            Triple(watched, s.viewingWatched, onWatched),
            Triple(favourites, s.browseTabFavourites, onFavourites),
        ).forEach { (count, label, open) ->
            Column(
                // Equal shares of the popover, so a long label wraps rather than being cut.
                Modifier.weight(1f).clip(RoundedCornerShape(10.dp)).clickable(role = Role.Button, onClick = open)
                    .padding(horizontal = 4.dp, vertical = 6.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(s.formatter.number(count), color = Tone.text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                Text(label, color = Tone.muted, style = captionStyle(), maxLines = 2, textAlign = TextAlign.Center)
            }
        }
    }
}
