package com.telronix.desktop.ui

/** One selectable row in a picker; [detail] is optional. */
private class MenuChoice(
    val label: String,
    val detail: String?,
    val selected: Boolean,
    val pick: () -> Unit,
)
