/*
 * Wraps bar controls in hover tooltips built on IconTip. TipIconButton and ProfileButton both go
 * through BarTooltip, which turns a below flag into a TipSide and passes label, shortcut and
 * content through unchanged. TipIconButton asks for its tip below; ProfileButton keeps the default
 * placement above.
 */
package com.telronix.desktop.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.unit.dp
import com.telronix.data.Account
import com.telronix.ui.components.IconTip
import com.telronix.ui.components.TipSide
import com.telronix.ui.i18n.LocalStrings

// A nav-bar icon button that explains itself: hovering shows a tooltip card
// under it.
@Composable
fun TipIconButton(
    icon: ImageVector,
    label: String,
    onClick: () -> Unit,
    shortcut: String? = null,
    enabled: Boolean = true,
    tint: Color = Color.Unspecified,
) = BarTooltip(label, shortcut, below = true) {
    // The 30dp button with a hand cursor is what the tooltip anchors to; label also serves as the
    // icon's content description.
    IconButton(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.size(30.dp).pointerHoverIcon(PointerIcon.Hand),
    ) { Icon(icon, label, tint = tint, modifier = Modifier.size(16.dp)) }
}

// The profile control.
@Composable
internal fun ProfileButton(
    account: Account?,
    ringed: Boolean,
    badged: Boolean,
    open: Boolean,
    onPlaced: (Float) -> Unit,
    onClick: () -> Unit,
) {
    // Strings come from the composition local, so labels follow the current language.
    val s = LocalStrings.current
    // The label names you; the tooltip says what the button *does*.
    BarTooltip(s.navProfile) { profileButtonContent(account, ringed, badged, open, onClick, onPlaced, s, s.navYou) }
}

/**
 * With below left false the tip sits above, and a null shortcut is passed on as is.
 */
@Composable
fun BarTooltip(
    label: String,
    shortcut: String? = null,
    below: Boolean = false,
    content: @Composable () -> Unit,
) {
    IconTip(
        label = label,
        shortcut = shortcut,
        placement = if (below) TipSide.Below else TipSide.Above,
        content = content,
    )
}
