package com.telronix.desktop.ui

import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.selected

import com.telronix.data.Account
import com.telronix.i18n.Messages

/** One navigation destination shown as a tab cell; [chosen] marks it selected. */
@Composable
internal fun navButtonContent(label: String, chosen: Boolean, onClick: () -> Unit, icon: ImageVector) {
    NavCell(
        label = label,
        chosen = chosen,
        onClick = onClick,
        role = Role.Tab,
        glyph = { NavButtonGlyph(icon = icon, chosen = chosen) },
    )
}

private fun SemanticsPropertyReceiver.navCellSemantics(
    description: String,
    chosen: Boolean,
    role: Role,
) {
    contentDescription = description
    selected = chosen
    // The qualifier is required because the parameter named role shadows the semantics property; a
    // bare assignment would reassign nothing.
    this.role = role
}

/** The profile control's cell, selected while ringed or open. [onPlaced] reports the button's
 *  horizontal center within the root. */
@Composable
internal fun profileButtonContent(
    account: Account?,
    ringed: Boolean,
    badged: Boolean,
    open: Boolean,
    onClick: () -> Unit,
    onPlaced: (Float) -> Unit,
    messages: Messages,
    name: String,
) {
    // The cell counts as selected while ringed or open, but the glyph's latched state follows open
    // alone.
    val latched = ringed || open
    val profileLabel = messages.navProfile
    // Keyed on onPlaced so the same callback survives recomposition and the positioning modifier
    // stays equal; a fresh lambda each time would give a new modifier. boundsInRoot spanning x 100
    // to 140 reports 120.
    val positionOnScreen = remember(onPlaced) { { coords: LayoutCoordinates -> onPlaced(coords.boundsInRoot().center.x) } }
    // The visible label is the account name, while the description comes from messages.
    NavCell(
        label = name,
        chosen = latched,
        onClick = onClick,
        role = Role.Button,
        modifier = Modifier.onGloballyPositioned(positionOnScreen),
        description = profileLabel,
        glyph = { ProfileButtonGlyph(account = account, ringed = ringed, latched = open, badged = badged) },
    )
}

/** The icon button behind a tooltip; an unspecified [tint] falls back to the local content color. */
@Composable
private fun tipIconButtonContent(
    onClick: () -> Unit,
    enabled: Boolean,
    icon: ImageVector,
    label: String,
    tint: Color,
) {
    IconButton(onClick = onClick, enabled = enabled) {
        Icon(icon, label, tint = if (tint == Color.Unspecified) LocalContentColor.current else tint)
    }
}

/** Wraps a popover [action] so that the profile popover closes before it runs. */
private fun closingProfile(state: ShellState, action: () -> Unit): () -> Unit = {
    state.profileOpen = false
    action()
}
