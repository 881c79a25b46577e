package com.telronix.desktop.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * An option for a choice group — a button with an icon, a label,
 * and an optional explanatory line. [selected] marks the current value;
 * [description] is a one-liner hint for what the option does.
 */
class Choice(
    val key: String,
    val label: String,
    val icon: ImageVector,
    val selected: Boolean,
    val description: String? = null,
    val onClick: () -> Unit,
)
