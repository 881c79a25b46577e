package com.telronix.desktop.ui

import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType

/**
 * Keeps [KeyboardFocus].keyboard in sync with the pointer: any press seen in the initial pass drops the
 * keyboard highlight and records when the press happened.
 */
private suspend fun AwaitPointerEventScope.awaitKeyboardFocusPress(focus: KeyboardFocus) {
    while (true) {
        // The initial pass reaches this handler before children, so presses they consume are still
        // seen.
        val event = awaitPointerEvent(PointerEventPass.Initial)
        if (event.type == PointerEventType.Press) {
            focus.keyboard = false
            focus.lastPressNanos = System.nanoTime()
        }
    }
}
