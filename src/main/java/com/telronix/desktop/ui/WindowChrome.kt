package com.telronix.desktop.ui

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput

import com.telronix.desktop.os.Bounds
import com.telronix.desktop.os.WindowChromeMode

import java.awt.Frame
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

/**
 * The shell's window chrome as seen by the composable layers. [maximized] is a hook,
 * not a value: it is queried again on every [isMaximized] call.
 */
class WindowChrome(
  /** How the OS decorates this window ([com.telronix.desktop.os.WindowChromeMode]). */
  val mode: WindowChromeMode,
  /**
   * The frame the drag gesture moves and whose floating bounds are tracked. Null
   * disables both.
   */
  private val window: java.awt.Frame?,
  val onMinimize: (() -> Unit)?,
  val onToggleMaximize: () -> Unit,
  val onClose: () -> Unit,
  private val maximized: () -> Boolean,
  /** True when only the close control is offered. */
  val closeOnly: Boolean = false,
) {
  /**
   * How many window-control headers and covers are currently composed. Each one
   * increments its count on composition and decrements it on disposal.
   */
  private val headersState = mutableIntStateOf(0)
  /**
   * Backed by Compose state so readers recompose as headers are added or removed.
   */
  var headers: Int
    get() = headersState.intValue
    internal set(value) { headersState.intValue = value }
  private val coversState = mutableIntStateOf(0)
  var covers: Int
    get() = coversState.intValue
    internal set(value) { coversState.intValue = value }

  init {
    window?.addComponentListener(object : ComponentAdapter() {
      override fun componentResized(e: ComponentEvent) = note()
      override fun componentMoved(e: ComponentEvent) = note()

      private fun note() {
        // Only non-maximized moves and resizes are recorded, so floating keeps the bounds to
        // restore while maximized.
        if (window.extendedState and Frame.MAXIMIZED_BOTH == 0) {
          floating = Bounds(window.x, window.y, window.width, window.height)
        }
      }
    })
  }

  /**
   * The bounds of the window's floating (not maximized) state, kept live from the
   * frame's own listeners. The drag gesture reads it.
   */
  @Volatile private var floating: Bounds? = null

  /**
   * Calls the hook each time, so the answer follows the frame's current state.
   */
  fun isMaximized(): Boolean = maximized()

  /**
   * The drag-to-move modifier. A no-op without a frame or outside a
   * [WindowChromeMode.Custom] window.
   */
  fun dragModifier(): Modifier {
    val w = window ?: return Modifier
    if (mode != WindowChromeMode.Custom) return Modifier
    // Keyed on the frame; floating is read through a lambda, so the drag sees its latest value.
    return Modifier.pointerInput(w) { windowDrag(w, { floating }, onToggleMaximize) }
  }
}
