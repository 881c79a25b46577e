package com.telronix.desktop.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

import com.telronix.desktop.os.Bounds
import com.telronix.desktop.os.ResizeEdge
import com.telronix.desktop.os.WindowResize

import java.awt.Frame
import java.awt.MouseInfo

/**
 * One drag from a frameless edge: resizes the frame from the bounds and minimum
 * size it had at the press, by the pointer's on-screen travel since then. The
 * pointer position comes from the OS rather than from the event.
 */
private class EdgeResizeGesture(
  private val frame: Frame,
  private val edge: ResizeEdge,
) {
  suspend operator fun AwaitPointerEventScope.invoke() {
    val down = awaitFirstDown()
    down.consume()
    // Without a pointer location the gesture ends before anything moves.
    val startPointer = MouseInfo.getPointerInfo()?.location ?: return
    // Bounds and minimum size are captured once, so every step resizes from the press, not the
    // previous step.
    val start = Bounds(frame.x, frame.y, frame.width, frame.height)
    val min = frame.minimumSize
    while (true) {
      val event = awaitPointerEvent()
      // The drag ends once the pressed pointer is gone or released.
      val change = event.changes.firstOrNull { it.id == down.id } ?: return
      if (!change.pressed) return
      // A missing reading skips this event but keeps the drag alive.
      val now = MouseInfo.getPointerInfo()?.location ?: continue
      val bounds = WindowResize.resize(
        start,
        edge,
        now.x - startPointer.x,
        now.y - startPointer.y,
        min.width,
        min.height,
      )
      frame.setBounds(bounds.x, bounds.y, bounds.width, bounds.height)
      change.consume()
    }
  }
}
