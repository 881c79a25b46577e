package com.telronix.desktop.player

import androidx.compose.ui.window.WindowPlacement
import java.awt.Robot
import java.awt.Window
import java.awt.event.KeyEvent

// Keyboard and window helpers for the dev sequence (runDevSequence): real key events through the
// system, so they take the same path as a user's keys.

private val robot by lazy { Robot().apply { autoDelay = 30 } }

/** Types [text] a character at a time; capitals hold Shift. */
internal fun typeKeys(text: String) = text.forEach { c ->
    val code = KeyEvent.getExtendedKeyCodeForChar(c.code)
    if (code == KeyEvent.VK_UNDEFINED) return@forEach
    if (c.isUpperCase()) robot.keyPress(KeyEvent.VK_SHIFT)
    robot.keyPress(code)
    robot.keyRelease(code)
    if (c.isUpperCase()) robot.keyRelease(KeyEvent.VK_SHIFT)
}

/** Presses and releases the key AWT names `VK_<[name]>` ("SPACE", "RIGHT", "F11"...). */
internal fun pressKey(name: String) {
    val code = KeyEvent::class.java.getField("VK_" + name.uppercase()).getInt(null)
    robot.keyPress(code)
    robot.keyRelease(code)
}

/** The window's bounds and placement, for the dev log. */
internal fun Window.geometry(placement: WindowPlacement): String =
    "${bounds.x},${bounds.y} ${bounds.width}x${bounds.height} $placement on top $isAlwaysOnTop"
