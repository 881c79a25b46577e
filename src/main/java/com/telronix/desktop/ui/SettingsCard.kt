package com.telronix.desktop.ui

/**
 * One connected settings card whose rows run from [top] to [bottom],
 * plus the row indices that get a divider.
 */
internal data class SettingsCard(val top: Int, val bottom: Int, val dividers: List<Int>)
