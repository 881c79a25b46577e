package com.telronix.desktop

import java.awt.Dimension
import java.awt.Toolkit
import java.awt.Window
import kotlin.math.roundToInt

/** The smallest main window at interface scale 1 that still fits the pages' narrowest layout. */
private const val MIN_WIDTH = 720
private const val MIN_HEIGHT = 480

/**
 * The main window's minimum size at interface scale [factor]. It grows with the scale, but never
 * past the usable area of the window's screen, or the window could not fit on it.
 */
internal fun minimumWindow(window: Window, factor: Float): Dimension {
    val wanted = Dimension((MIN_WIDTH * factor).roundToInt(), (MIN_HEIGHT * factor).roundToInt())
    val config = window.graphicsConfiguration ?: return wanted
    val screen = config.bounds
    val insets = runCatching { Toolkit.getDefaultToolkit().getScreenInsets(config) }.getOrNull()
    val width = screen.width - (insets?.let { it.left + it.right } ?: 0)
    val height = screen.height - (insets?.let { it.top + it.bottom } ?: 0)
    return Dimension(wanted.width.coerceAtMost(width), wanted.height.coerceAtMost(height))
}
