package com.telronix.desktop.os

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef.HWND
import com.sun.jna.platform.win32.WinDef.RECT
import com.sun.jna.platform.win32.WinUser
import com.sun.jna.ptr.IntByReference
import com.telronix.platform.Logger
import java.awt.Frame

/**
 * Fullscreen done by the window system itself where Compose's placement falls short: on Windows
 * the frame loses its caption and border and covers its monitor, taskbar included. Elsewhere
 * [set] declines and Compose's own fullscreen placement is used.
 */
class NativeFullscreen(private val frame: Frame) {

    /** The style, rectangle and AWT state to go back to; null while not fullscreen here. */
    private var saved: Triple<Int, RECT, Int>? = null

    /** True when the window system took the change, so Compose's placement is left alone. */
    fun set(on: Boolean): Boolean {
        if (!OsInfo.isWindows()) return false
        val hwnd = windowsHandle(frame) ?: return false
        return runCatching {
            if (on) enter(hwnd) else leave(hwnd)
            true
        }.getOrElse {
            Logger.w(TAG, "native fullscreen failed: ${it.message}")
            false
        }
    }

    private fun enter(hwnd: HWND) {
        if (saved != null) return
        val user = User32.INSTANCE
        val style = user.GetWindowLong(hwnd, WinUser.GWL_STYLE)
        val rect = RECT().also { user.GetWindowRect(hwnd, it) }
        saved = Triple(style, rect, frame.extendedState)
        user.SetWindowLong(hwnd, WinUser.GWL_STYLE, style and (WS_CAPTION or WS_THICKFRAME).inv())
        val info = WinUser.MONITORINFO()
        user.GetMonitorInfo(user.MonitorFromWindow(hwnd, WinUser.MONITOR_DEFAULTTONEAREST), info)
        val m = info.rcMonitor
        user.SetWindowPos(hwnd, null, m.left, m.top, m.right - m.left, m.bottom - m.top, MOVE_FLAGS)
    }

    private fun leave(hwnd: HWND) {
        val (style, rect, state) = saved ?: return
        saved = null
        val user = User32.INSTANCE
        user.SetWindowLong(hwnd, WinUser.GWL_STYLE, style)
        user.SetWindowPos(hwnd, null, rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top, MOVE_FLAGS)
        // A window maximized before fullscreen is maximized again.
        if (frame.extendedState != state) frame.extendedState = state
    }

    companion object {
        private const val TAG = "NativeFullscreen"
        private const val WS_CAPTION = 0x00C00000
        private const val WS_THICKFRAME = 0x00040000
        private const val MOVE_FLAGS =
            WinUser.SWP_NOZORDER or WinUser.SWP_NOACTIVATE or WinUser.SWP_FRAMECHANGED

        /** The frame's Win32 handle; null elsewhere or before the frame has a peer. */
        fun windowsHandle(frame: Frame): HWND? {
            if (!OsInfo.isWindows() || !frame.isDisplayable) return null
            return runCatching { Native.getComponentPointer(frame) }.getOrNull()?.let(::HWND)
        }
    }
}

/** Colours the system title bar of a decorated window on Windows to match the theme. */
object WindowsTitleBar {

    private interface Dwm : Library {
        fun DwmSetWindowAttribute(hwnd: HWND, attribute: Int, value: IntByReference, size: Int): Int
    }

    private val dwm by lazy { Native.load("dwmapi", Dwm::class.java) }

    private const val DWMWA_USE_IMMERSIVE_DARK_MODE = 20
    private const val DWMWA_CAPTION_COLOR = 35
    private const val DWMWA_TEXT_COLOR = 36

    /** [caption] and [text] are 0xRRGGBB. Elsewhere than on Windows this does nothing. */
    fun apply(frame: Frame, dark: Boolean, caption: Int, text: Int) {
        val hwnd = NativeFullscreen.windowsHandle(frame) ?: return
        runCatching {
            set(hwnd, DWMWA_USE_IMMERSIVE_DARK_MODE, if (dark) 1 else 0)
            // Before Windows 11 the two colours are refused with an error code, which is ignored:
            // the dark flag alone then decides.
            set(hwnd, DWMWA_CAPTION_COLOR, bgr(caption))
            set(hwnd, DWMWA_TEXT_COLOR, bgr(text))
        }.onFailure { Logger.w("WindowsTitleBar", "could not colour the title bar: ${it.message}") }
    }

    private fun set(hwnd: HWND, attribute: Int, value: Int) {
        dwm.DwmSetWindowAttribute(hwnd, attribute, IntByReference(value), 4)
    }

    /** COLORREF is 0x00BBGGRR. */
    private fun bgr(rgb: Int): Int = ((rgb and 0xFF) shl 16) or (rgb and 0xFF00) or ((rgb shr 16) and 0xFF)
}
