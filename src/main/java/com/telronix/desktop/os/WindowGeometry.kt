package com.telronix.desktop.os

import kotlin.math.roundToInt

/** A window rectangle in screen pixels. */
data class Bounds(val x: Int, val y: Int, val width: Int, val height: Int)

/** The edge or corner of a frameless window that a resize drag holds. */
enum class ResizeEdge { Top, Bottom, Left, Right, TopLeft, TopRight, BottomLeft, BottomRight }

/** The arithmetic of resizing and un-maximizing a frameless window by hand. */
object WindowResize {

    /**
     * [start] resized by a drag of ([dx], [dy]) on [edge], never below the minimum size. The
     * opposite edge stays put, also when the minimum stops the drag.
     */
    fun resize(start: Bounds, edge: ResizeEdge, dx: Int, dy: Int, minWidth: Int, minHeight: Int): Bounds {
        var x = start.x
        var y = start.y
        var width = start.width
        var height = start.height
        when (edge) {
            ResizeEdge.Left, ResizeEdge.TopLeft, ResizeEdge.BottomLeft -> {
                width = (start.width - dx).coerceAtLeast(minWidth)
                x = start.x + start.width - width
            }
            ResizeEdge.Right, ResizeEdge.TopRight, ResizeEdge.BottomRight ->
                width = (start.width + dx).coerceAtLeast(minWidth)
            else -> Unit
        }
        when (edge) {
            ResizeEdge.Top, ResizeEdge.TopLeft, ResizeEdge.TopRight -> {
                height = (start.height - dy).coerceAtLeast(minHeight)
                y = start.y + start.height - height
            }
            ResizeEdge.Bottom, ResizeEdge.BottomLeft, ResizeEdge.BottomRight ->
                height = (start.height + dy).coerceAtLeast(minHeight)
            else -> Unit
        }
        return Bounds(x, y, width, height)
    }

    /**
     * Where a maximized window dragged by its header lands at its floating size: under the
     * pointer at ([pointerX], [pointerY]), holding the grab point ([thumbX], [thumbY]) at the same
     * share of the width, and at the same height in the header.
     */
    fun unmaximizeUnder(
        pointerX: Int,
        pointerY: Int,
        thumbX: Int,
        thumbY: Int,
        maximizedWidth: Int,
        width: Int,
        height: Int,
    ): Bounds {
        val grab = if (maximizedWidth > 0) {
            (thumbX.toLong() * width / maximizedWidth).toInt().coerceIn(0, width)
        } else {
            width / 2
        }
        return Bounds(pointerX - grab, pointerY - thumbY, width, height)
    }
}

/** Where the mini-player sits: a 16:9 window in the bottom-right corner of the usable area. */
object MiniGeometry {

    /** The share of the usable width the mini-player takes. */
    private const val SHARE = 0.25
    private const val MIN_WIDTH = 320
    private const val MARGIN = 24

    fun place(area: Bounds): Bounds {
        // The 320 px floor matches the window's minimum size; a smaller screen caps it.
        val width = (area.width * SHARE).roundToInt().coerceAtLeast(MIN_WIDTH).coerceAtMost(area.width)
        val height = width * 9 / 16
        return Bounds(
            x = (area.x + area.width - width - MARGIN).coerceAtLeast(area.x),
            y = (area.y + area.height - height - MARGIN).coerceAtLeast(area.y),
            width = width,
            height = height,
        )
    }
}
