/*
 * Wraps an icon and its active state as a composable function of a tint, so the tint is supplied
 * later; each call draws a 22 dp SelectableIcon.
 */
package com.telronix.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.telronix.ui.components.SelectableIcon

private class NavButtonIcon(
    private val icon: ImageVector,
    private val active: Boolean,
) : @Composable (Color) -> Unit {
    @Composable
    override fun invoke(iconTint: Color) = SelectableIcon(
        icon = icon,
        active = active,
        tint = iconTint,
        size = 22.dp,
    )
}
