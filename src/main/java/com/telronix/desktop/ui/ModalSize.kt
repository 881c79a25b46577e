package com.telronix.desktop.ui

import androidx.compose.ui.unit.Dp

/** Size of a modal card; [full] means it fills the window. */
data class ModalSize(
    val width: Dp,
    val height: Dp,
    val full: Boolean,
)
