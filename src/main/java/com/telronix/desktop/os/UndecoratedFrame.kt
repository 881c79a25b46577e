package com.telronix.desktop.os

import com.sun.jna.platform.win32.User32
import com.telronix.platform.Logger
import java.awt.Frame
import java.awt.Rectangle
import java.awt.Toolkit

/**
 * Fixes for the undecorated frame on the desktop.
 */
object UndecoratedFrame {

    /**
     * The usable area of the display the frame sits on: its bounds minus the screen insets.
     */
    fun workArea(frame: Frame): Rectangle? {
        val gc = frame.graphicsConfiguration ?: return null
        val b = gc.bounds
        val insets = Toolkit.getDefaultToolkit().getScreenInsets(gc)
        // Example: 1920x1080 bounds with a 40 px bottom inset give 0,0,1920x1040.
        return Rectangle(
            b.x + insets.left,
            b.y + insets.top,
            b.width - insets.left - insets.right,
            b.height - insets.top - insets.bottom,
        )
    }

    /**
     * Pins [Frame.setMaximizedBounds] to the work area so a maximized undecorated frame does not cover
     * the taskbar.
     */
    fun holdToWorkArea(frame: Frame) {
        if (!frame.isUndecorated) return
        val area = workArea(frame) ?: return
        // Skipping equal bounds avoids needless toggles of a maximized frame.
        if (area == frame.maximizedBounds) return
        frame.maximizedBounds = area
        // An already maximized frame is toggled out of and back into that state to take the new bounds.
        if ((frame.extendedState and Frame.MAXIMIZED_BOTH) == Frame.MAXIMIZED_BOTH && frame.isShowing) {
            val state = frame.extendedState
            // Clears only the maximized bits, keeping any other state bits, then restores the
            // exact prior state.
            frame.extendedState = state and Frame.MAXIMIZED_BOTH.inv()
            frame.extendedState = state
        }
    }

    /**
     * On Windows, puts the system-menu, minimize and maximize bits back into the undecorated frame's
     * window style.
     */
    fun restoreCaptionStyles(frame: Frame) {
        if (!OsInfo.isWindows() || !frame.isUndecorated || !frame.isDisplayable) return
        runCatching {
            // This return leaves restoreCaptionStyles itself, because runCatching is inline.
            val hwnd = NativeFullscreen.windowsHandle(frame) ?: return
            val style = User32.INSTANCE.GetWindowLong(hwnd, GWL_STYLE)
            // Only adds bits; styles already set are kept, and an unchanged style is not written
            // back.
            val wanted = style or WS_MINIMIZEBOX or WS_MAXIMIZEBOX or WS_SYSMENU
            if (wanted != style) User32.INSTANCE.SetWindowLong(hwnd, GWL_STYLE, wanted)
        }.onFailure { Logger.w(TAG, "could not set the window styles: ${it.message}") }
    }

    private const val GWL_STYLE = -16
    private const val WS_MINIMIZEBOX = 0x20000
    private const val WS_MAXIMIZEBOX = 0x10000
    private const val WS_SYSMENU = 0x80000

    private const val TAG = "UndecoratedFrame"
}
