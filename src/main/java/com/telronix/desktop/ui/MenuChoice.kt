package com.telronix.desktop.ui

/** One selectable row in a picker; [detail] is optional. */
internal class MenuChoice(
    val label: String,
    val detail: String? = null,
    val selected: Boolean,
    val pick: () -> Unit,
)
