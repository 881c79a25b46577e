package com.telronix.desktop.ui

import androidx.compose.ui.input.key.Key

import com.telronix.ui.theme.FocusVisibility

import java.awt.AWTEvent
import java.awt.Toolkit
import java.awt.event.AWTEventListener
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent

/**
 * Makes the focus frame match how focus moved: shown after a navigation key press,
 * hidden again on a mouse press.
 */
object FocusVisible {
    /**
     * Makes a repeated install a no-op instead of adding a second listener.
     */
    @Volatile private var installed = false

    /** AWT key codes that move focus. */
    private val AWT_KEYS = setOf(
        KeyEvent.VK_TAB,
        KeyEvent.VK_UP,
        KeyEvent.VK_DOWN,
        KeyEvent.VK_LEFT,
        KeyEvent.VK_RIGHT,
        KeyEvent.VK_KP_UP,
        KeyEvent.VK_KP_DOWN,
        KeyEvent.VK_KP_LEFT,
        KeyEvent.VK_KP_RIGHT,
        KeyEvent.VK_HOME,
        KeyEvent.VK_END,
        KeyEvent.VK_PAGE_UP,
        KeyEvent.VK_PAGE_DOWN,
    )

    /** Compose keys that move focus. */
    private val KEYS = setOf(
        Key.Tab,
        Key.DirectionUp,
        Key.DirectionDown,
        Key.DirectionLeft,
        Key.DirectionRight,
        Key.MoveHome,
        Key.MoveEnd,
        Key.PageUp,
        Key.PageDown,
    )

    fun install() {
        if (installed) return
        installed = true
        // Hidden until the first navigation key press.
        FocusVisibility.setVisible(false)
        // This listener is process-wide, so it sees mouse and key events from every window.
        Toolkit.getDefaultToolkit().addAWTEventListener(
            AWTEventListener { event ->
                when {
                    // Only presses hide the frame; moves, drags and releases leave it as it is.
                    event is MouseEvent && event.id == MouseEvent.MOUSE_PRESSED ->
                        FocusVisibility.setVisible(false)

                    // Other keys, such as letters typed into a field, leave the frame unchanged.
                    event is KeyEvent && event.id == KeyEvent.KEY_PRESSED &&
                        event.keyCode in AWT_KEYS -> FocusVisibility.setVisible(true)
                }
            },
            AWTEvent.MOUSE_EVENT_MASK or AWTEvent.KEY_EVENT_MASK,
        )
    }

    /** Whether [key] is one of the focus-moving keys. */
    fun moves(key: Key): Boolean = key in KEYS
}
