package com.telronix.desktop.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** One action in a row's menu. */
private class RowMenuEntry(
    val label: String,
    val icon: ImageVector,
    val danger: Boolean = false,
    val action: () -> Unit
)
