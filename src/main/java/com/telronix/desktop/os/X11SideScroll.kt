package com.telronix.desktop.os

import com.telronix.platform.Logger
import java.awt.AWTEvent
import java.awt.EventQueue
import java.awt.Toolkit
import java.awt.event.InputEvent
import java.awt.event.MouseEvent
import java.awt.event.MouseWheelEvent

/** Turns the wheel's tilt clicks into sideways scroll on X11 and renumbers the side buttons. */
internal object X11SideScroll {

    private const val X11_TOOLKIT = "sun.awt.X11.XToolkit"
    private const val TAG = "X11SideScroll"

    /** Java's button numbers for the wheel's tilt clicks. */
    const val SCROLL_LEFT = 4
    const val SCROLL_RIGHT = 5

    /** Java's button numbers for the side buttons, and the numbers they are renumbered to. */
    const val SIDE_BACK = 6
    const val SIDE_FORWARD = 7
    private const val BACK = 4
    private const val FORWARD = 5

    /** How far one tilt click scrolls. */
    private const val WHEEL_AMOUNT = 3

    /** Held-button masks of the tilt clicks; stripped from the synthetic wheel event. */
    private val BUTTON_MASKS = InputEvent.getMaskForButton(BACK) or InputEvent.getMaskForButton(FORWARD)

    /** Pushes the translating queue onto the X11 toolkit's event queue; does nothing elsewhere. */
    fun install() {
        if (!OsInfo.isLinux()) return
        val toolkit = Toolkit.getDefaultToolkit()
        if (toolkit.javaClass.name != X11_TOOLKIT) return
        // If the push throws, the default queue stays in place and only a warning is logged.
        runCatching { toolkit.systemEventQueue.push(Queue()) }
            .onSuccess { Logger.i(TAG, "sideways scroll from buttons 6 and 7") }
            .onFailure { Logger.w(TAG, "could not take sideways scroll: ${it.message}") }
    }

    /**
     * Maps a raw mouse event: a press of a tilt click becomes a sideways wheel event and its other
     * events are dropped (null); the side buttons are renumbered; everything else passes unchanged.
     */
    internal fun translate(event: AWTEvent): AWTEvent? {
        // Wheel events are MouseEvents too, so they must be passed on before the button is
        // checked.
        if (event !is MouseEvent || event is MouseWheelEvent) return event
        return when (event.button) {
            // One tilt click scrolls exactly one step: only its press is turned into a wheel
            // event, and its release and click events are dropped.
            BACK, FORWARD -> if (event.id == MouseEvent.MOUSE_PRESSED) sideways(event) else null
            SIDE_BACK -> renumbered(event, BACK)
            SIDE_FORWARD -> renumbered(event, FORWARD)
            else -> event
        }
    }

    /** Event queue that dispatches the translated event instead of the raw one. */
    private class Queue : EventQueue() {
        override fun dispatchEvent(event: AWTEvent) {
            // A failed translation falls back to the original event; a null result is swallowed.
            val out = runCatching { translate(event) }.getOrDefault(event) ?: return
            super.dispatchEvent(out)
        }
    }

    /** Turns a tilt-click press into one step of horizontal wheel scroll. */
    private fun sideways(event: MouseEvent): MouseWheelEvent {
        // Left tilt gives -1 notch and right tilt +1, so left scrolls toward the start.
        val notches = if (event.button == BACK) -1 else 1
        // Shift marks the wheel event as horizontal for Swing.
        val modifiers = (event.modifiersEx and BUTTON_MASKS.inv()) or InputEvent.SHIFT_DOWN_MASK
        return MouseWheelEvent(
            event.component,
            MouseEvent.MOUSE_WHEEL,
            event.`when`,
            modifiers,
            event.x,
            event.y,
            event.xOnScreen,
            event.yOnScreen,
            0,
            false,
            MouseWheelEvent.WHEEL_UNIT_SCROLL,
            WHEEL_AMOUNT,
            notches,
            notches.toDouble(),
        )
    }

    /** Copies the event with another button number, moving its held-button mask along. */
    private fun renumbered(event: MouseEvent, to: Int): MouseEvent {
        var modifiers = event.modifiersEx
        val from = InputEvent.getMaskForButton(event.button)
        // The mask moves only if it is set, so a release, which has already cleared its mask, gets
        // no new one. A press of button 6 with its mask set becomes button 4 with button 4's mask.
        if ((modifiers and from) != 0) {
            modifiers = (modifiers and from.inv()) or InputEvent.getMaskForButton(to)
        }
        return MouseEvent(
            event.component,
            event.id,
            event.`when`,
            modifiers,
            event.x,
            event.y,
            event.xOnScreen,
            event.yOnScreen,
            event.clickCount,
            event.isPopupTrigger,
            to,
        )
    }
}
