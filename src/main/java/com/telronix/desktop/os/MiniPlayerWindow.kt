package com.telronix.desktop.os

import java.awt.Dimension
import java.awt.Frame
import java.awt.Rectangle
import java.awt.Toolkit

/**
 * A small always-on-top window. Entering remembers the full-size rectangle,
 * the extended state, the always-on-top flag and the minimum size; leaving
 * restores them.
 *
 * While the mini-player is up, full-size placement is frozen.
 */
class MiniPlayerWindow(private val window: Frame) {

    private data class Saved(
        val bounds: Rectangle,
        val state: Int,
        val onTop: Boolean,
        val minimum: Dimension?,
    )

    private var saved: Saved? = null

    val active: Boolean get() = saved != null

    fun toggle() = if (active) leave() else enter()

    fun enter() {
        // Re-entering would overwrite the saved full-size values with the mini-player's own.
        if (active) return

        saved = Saved(
            bounds = window.bounds,
            state = window.extendedState,
            onTop = window.isAlwaysOnTop,
            minimum = window.minimumSize,
        )
        // Full-size placement waits while the mini-player is active.
        WindowMemory.freeze(WindowMemory.Hold.MiniPlayer, true)

        // Drop out of maximized first so the mini bounds set below apply to a normal window.
        if (window.extendedState and Frame.MAXIMIZED_BOTH != 0) {
            window.extendedState = Frame.NORMAL
        }

        // The floor goes in before the new bounds are applied.
        window.minimumSize = Dimension(320, 180)
        val placed = MiniGeometry.place(usableArea())
        window.bounds = Rectangle(placed.x, placed.y, placed.width, placed.height)
        window.isAlwaysOnTop = true
    }

    fun leave() {
        val restore = saved ?: return
        // Cleared first, so a second leave() returns early and active reads false while restoring.
        saved = null

        window.isAlwaysOnTop = restore.onTop
        // The 320x180 floor is lifted before the old bounds return.
        window.minimumSize = restore.minimum
        // The place goes back before the size: set together, a window manager may report (and AWT
        // keep, and the next start use) a place the window isn't at.
        window.location = restore.bounds.location
        window.size = restore.bounds.size
        // State is re-applied after the bounds, and only when it differs.
        when (restore.state) {
            window.extendedState -> Unit
            else -> window.extendedState = restore.state
        }

        // Full-size placement resumes only after everything is restored.
        WindowMemory.freeze(WindowMemory.Hold.MiniPlayer, false)
    }

    private fun usableArea(): Bounds {
        val config = window.graphicsConfiguration
        val full = config.bounds
        // If the insets can't be read, the whole screen is used.
        val insets = runCatching { Toolkit.getDefaultToolkit().getScreenInsets(config) }.getOrNull()
        return if (insets == null) {
            Bounds(full.x, full.y, full.width, full.height)
        } else {
            // A 1920x1080 screen with a 40px bottom inset gives 1920x1040.
            Bounds(
                x = full.x + insets.left,
                y = full.y + insets.top,
                width = full.width - insets.left - insets.right,
                height = full.height - insets.top - insets.bottom,
            )
        }
    }
}
