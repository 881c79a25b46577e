package com.telronix.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telronix.desktop.os.ResizeEdge
import com.telronix.desktop.os.WindowChromeMode
import com.telronix.ui.components.tipFadeIn
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.theme.Tone

/*
 * Window chrome for the desktop: header drag, the header's window buttons, and edge
 * resizing for a borderless window.
 */

/** The window chrome, or `null` when none is provided. */
public val LocalWindowChrome: ProvidableCompositionLocal<WindowChrome?> = compositionLocalOf { null }

/**
 * Drags the window from a blank header area. Returns the modifier unchanged when no
 * window chrome is provided.
 */
@Composable
public fun Modifier.windowDrag(): Modifier {
    val chrome = LocalWindowChrome.current
    // The chrome's drag modifier is chained after this modifier's own elements.
    return if (chrome != null) this.then(chrome.dragModifier()) ?: this else this
}

/**
 * Minimize, maximize and close, sized to sit in a header. Renders nothing when no window
 * chrome is provided.
 *
 * @param onArt Whether the header sits over art. The glyphs are then white, and a hovered
 *   button takes a translucent white fill instead of a wash of the glyph's own ink.
 */
@Composable
public fun WindowControls(modifier: Modifier = Modifier, onArt: Boolean = false) {
    val chrome = LocalWindowChrome.current ?: return
    val s = LocalStrings.current

    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Minimize and maximize are left out entirely, not just disabled.
        if (chrome.closeOnly) {
            // A close-only chrome shows the close button alone.
            WindowButton(
                icon = WindowGlyphs.close,
                label = s.windowClose,
                onArt = onArt,
                danger = false,
                onClick = chrome.onClose,
            )
            // Leaves the Row content early, so the other buttons are skipped.
            return@Row
        }

        // Minimize appears only when the chrome supplies a handler for it.
        chrome.onMinimize?.let {
            WindowButton(
                icon = WindowGlyphs.minimize,
                label = s.windowMinimize,
                onArt = onArt,
                danger = false,
                onClick = it,
            )
        }
        val maximized = chrome.isMaximized()
        WindowButton(
            icon = if (maximized) WindowGlyphs.restore else WindowGlyphs.maximize,
            label = if (maximized) s.windowRestore else s.windowMaximize,
            onArt = onArt,
            danger = false,
            onClick = chrome.onToggleMaximize,
        )
        WindowButton(
            icon = WindowGlyphs.close,
            label = s.windowClose,
            onArt = onArt,
            // The red close hover is used only in custom chrome mode.
            danger = chrome.mode == WindowChromeMode.Custom,
            onClick = chrome.onClose,
        )
    }
}

/**
 * Marks this composition as a header that shows the window controls. The chrome counts
 * registered headers for as long as they stay composed.
 */
@Composable
public fun RegisterWindowControls() {
    val chrome = LocalWindowChrome.current ?: return
    DisposableEffect(chrome) {
        // The effect is keyed on the chrome. If the chrome changes, the old chrome is decremented
        // and the new one incremented, so each count stays balanced.
        chrome.headers = chrome.headers + 1
        onDispose { chrome.headers = chrome.headers - 1 }
    }
}

/**
 * Declares that a cover is shown over the header. While any cover is composed, the
 * floating fallback controls are shown even when a header is registered.
 */
@Composable
public fun CoverWindowControls() {
    val chrome = LocalWindowChrome.current ?: return
    DisposableEffect(chrome) {
        // Balanced the same way as the header count, so a disposed cover always gives back its
        // count.
        chrome.covers = chrome.covers + 1
        onDispose { chrome.covers = chrome.covers - 1 }
    }
}

/**
 * Floating controls for a composition that has no header. Renders nothing when no window
 * chrome is provided.
 */
@Composable
public fun WindowControlsFallback(modifier: Modifier = Modifier) {
    val chrome = LocalWindowChrome.current ?: return
    // A registered header already shows the controls, unless a cover is over it.
    if (chrome.headers > 0 && chrome.covers == 0) return

    androidx.compose.material3.Surface(
        modifier = modifier.padding(8.dp),
        shape = CircleShape,
        color = Tone.surface.copy(alpha = 0.92f),
    ) {
        // Shown with the default onArt, so the glyphs take the surface's content colour.
        WindowControls()
    }
}

/**
 * One header button: a 40dp circular hit area around a 24dp glyph, with a tooltip
 * showing its label. On hover it takes a tenth of the glyph's ink, a translucent white
 * over art, or the close red when [danger] is set.
 */
@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
@Composable
private fun WindowButton(
    icon: androidx.compose.ui.graphics.vector.ImageVector,
    label: String,
    onArt: Boolean,
    danger: Boolean,
    onClick: () -> Unit,
) {
    val source = remember { MutableInteractionSource() }
    val hovered by source.collectIsHoveredAsState()
    val ink = if (onArt) Color.White else LocalContentColor.current
    val fill = when {
        !hovered -> Color.Transparent
        // danger is checked before onArt, so the close button hovers red even over art.
        danger -> CLOSE_RED
        // Over art, a translucent white fill.
        onArt -> Color(0x33FFFFFF)
        // Elsewhere, a wash of the glyph's own ink.
        else -> ink.copy(alpha = 0.10f)
    }

    // The label shows after the pointer rests for half a second, placed 20 dp below the cursor.
    androidx.compose.foundation.TooltipArea(
        tooltip = {
            androidx.compose.material3.Surface(
                modifier = Modifier.tipFadeIn(),
                shape = RoundedCornerShape(6.dp),
                // A fixed dark tooltip, independent of the theme.
                color = Color(0xE6202022),
            ) {
                androidx.compose.material3.Text(
                    text = label,
                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                    color = Color.White,
                    fontSize = 12.sp,
                )
            }
        },
        delayMillis = 500,
        tooltipPlacement = androidx.compose.foundation.TooltipPlacement.CursorPoint(
            offset = androidx.compose.ui.unit.DpOffset(0.dp, 20.dp),
        ),
    ) {
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(CircleShape)
                .background(fill)
                .hoverable(interactionSource = source)
                .clickable(
                    onClickLabel = label,
                    onClick = onClick,
                )
                .semantics { contentDescription = label },
            contentAlignment = Alignment.Center,
        ) {
            androidx.compose.material3.Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = if (hovered && danger) Color.White else ink,
            )
        }
    }
}

/** Hover fill of the close button in custom chrome mode. */
private val CLOSE_RED = Color(0xFFC42B1C)

/**
 * How far, in pixels on either axis, the pointer must move before a press on the header
 * becomes a window drag.
 */
private const val DRAG_SLOP = 4

/**
 * Carries a press on the header into a drag of the window, moving the frame by the
 * pointer position read from AWT.
 *
 * A second press within the system's double-click interval calls [onDoubleClick]
 * instead. Dragging a maximized window first restores it to the size from [floating]
 * (or the frame's minimum size), placed so the cursor keeps its grab point.
 */
internal suspend fun PointerInputScope.windowDrag(
    frame: java.awt.Frame,
    floating: () -> com.telronix.desktop.os.Bounds?,
    onDoubleClick: () -> Unit,
) {
    // The system's own double-click interval.
    val doubleMs = (
        java.awt.Toolkit.getDefaultToolkit()
            .getDesktopProperty("awt.multiClickInterval") as? Int
        ) ?: 500
    // Kept outside the gesture loop, so the last press time carries over from one gesture to the
    // next.
    var lastPress = 0L

    awaitEachGesture {
        val down = awaitFirstDown(requireUnconsumed = true)
        // A press within the system interval of the previous press is a double click. Resetting
        // lastPress to 0 makes a third quick press start a new pair instead of firing again.
        if (down.uptimeMillis - lastPress <= doubleMs) {
            lastPress = 0L
            down.consume()
            onDoubleClick()
            return@awaitEachGesture
        }
        lastPress = down.uptimeMillis

        // The pointer is read from AWT in screen coordinates because Compose event positions are
        // relative to the window, and they shift as the window moves under the pointer.
        var last = java.awt.MouseInfo.getPointerInfo()?.location ?: return@awaitEachGesture
        // Each move adds the total offset since the press to the frame's starting location, so
        // rounding never builds up. For a press at (100, 50) with the frame at (10, 10), a pointer
        // at (130, 60) puts the frame at (40, 20).
        var frameAt = frame.location
        var dragging = false
        while (true) {
            val event = awaitPointerEvent()
            // The gesture ends when its pointer leaves the event or is released.
            val change = event.changes.firstOrNull { it.id == down.id } ?: break
            if (!change.pressed) break

            // A missing pointer position skips this event without ending the drag.
            val now = java.awt.MouseInfo.getPointerInfo()?.location ?: continue
            val moved = now.x - last.x
            val jitter = now.y - last.y
            if (!dragging) {
                // Below 4 px on both axes the press stays a click, so a click or double click
                // never nudges the window. A move of (3, 3) is ignored, while (4, 0) starts the
                // drag.
                if (kotlin.math.abs(moved) < DRAG_SLOP && kotlin.math.abs(jitter) < DRAG_SLOP) {
                    continue
                }
                dragging = true
                // A press that follows a drag never counts as the second half of a double click.
                lastPress = 0L
                // Leaving the maximized state: restore the floating size and place the
                // window so the cursor keeps the point it grabbed.
                if ((frame.extendedState and java.awt.Frame.MAXIMIZED_BOTH) != 0) {
                    // The grab point and width are read before the state changes, because
                    // unmaximizing moves and resizes the frame.
                    val thumbX = last.x - frame.x
                    val thumbY = last.y - frame.y
                    val maximizedWidth = frame.width
                    // Only the width and height are used. With no floating bounds, the frame's
                    // minimum size is used.
                    val floated = floating()
                        ?: com.telronix.desktop.os.Bounds(
                            0,
                            0,
                            frame.minimumSize.width,
                            frame.minimumSize.height,
                        )
                    // Only the maximized bits are cleared, so other state bits are kept.
                    frame.extendedState = frame.extendedState and
                        java.awt.Frame.MAXIMIZED_BOTH.inv()
                    val carried = com.telronix.desktop.os.WindowResize.unmaximizeUnder(
                        now.x,
                        now.y,
                        thumbX,
                        thumbY,
                        maximizedWidth,
                        floated.width,
                        floated.height,
                    )
                    frame.setBounds(carried.x, carried.y, carried.width, carried.height)
                    // Later moves are measured from the restored placement, not the maximized one.
                    last = now
                    frameAt = frame.location
                    change.consume()
                    continue
                }
            }
            frame.setLocation(frameAt.x + moved, frameAt.y + jitter)
            change.consume()
        }
    }
}

/**
 * Invisible grips along the edges and corners of a borderless window that resize it
 * when dragged.
 */
@Composable
public fun ResizeEdges(frame: java.awt.Frame, thickness: Dp = 6.dp) {
    // Corner grips reach twice as far as the edges.
    val corner = thickness * 2
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The corners come after the edges, so they sit on top and take presses where a corner
        // overlaps an edge.
        Edge(frame, ResizeEdge.Top, Modifier.align(Alignment.TopCenter).fillMaxWidth().height(thickness))
        Edge(frame, ResizeEdge.Bottom, Modifier.align(Alignment.BottomCenter).fillMaxWidth().height(thickness))
        Edge(frame, ResizeEdge.Left, Modifier.align(Alignment.CenterStart).fillMaxHeight().width(thickness))
        Edge(frame, ResizeEdge.Right, Modifier.align(Alignment.CenterEnd).fillMaxHeight().width(thickness))
        Edge(frame, ResizeEdge.TopLeft, Modifier.align(Alignment.TopStart).size(corner))
        Edge(frame, ResizeEdge.TopRight, Modifier.align(Alignment.TopEnd).size(corner))
        Edge(frame, ResizeEdge.BottomLeft, Modifier.align(Alignment.BottomStart).size(corner))
        Edge(frame, ResizeEdge.BottomRight, Modifier.align(Alignment.BottomEnd).size(corner))
    }
}

@Composable
private fun Edge(
    frame: java.awt.Frame,
    edge: ResizeEdge,
    modifier: Modifier,
) {
    // The cursor is the affordance a borderless window has instead of a frame.
    val icon = remember(edge) {
        // Remembered per edge, so the AWT cursor is not rebuilt on every recomposition.
        androidx.compose.ui.input.pointer.PointerIcon(java.awt.Cursor(cursor(edge)))
    }

    // The handler is remembered per frame and edge, so recomposition does not restart
    // the gesture.
    val handler = remember(frame, edge) {
        androidx.compose.ui.input.pointer.PointerInputEventHandler {
            awaitEachGesture {
                // The down is consumed, so a handler that waits for an unconsumed down, like the
                // header drag, ignores presses on the grips.
                val down = awaitFirstDown()
                val start = java.awt.MouseInfo.getPointerInfo()?.location ?: return@awaitEachGesture
                // The bounds and pointer are taken once at the press. Every move is computed from
                // these, not from the previous move.
                val from = frame.bounds
                down.consume()
                while (true) {
                    val event = awaitPointerEvent()
                    val change = event.changes.firstOrNull { it.id == down.id } ?: break
                    if (!change.pressed) break

                    val now = java.awt.MouseInfo.getPointerInfo()?.location ?: continue
                    val dx = now.x - start.x
                    val dy = now.y - start.y
                    val min = frame.minimumSize
                    var x = from.x
                    var y = from.y
                    var width = from.width
                    var height = from.height
                    when (edge) {
                        ResizeEdge.Left, ResizeEdge.TopLeft, ResizeEdge.BottomLeft -> {
                            // The left edge moves while the right edge stays put. x comes from the
                            // clamped width, so a clamp holds the right edge too. With x 100,
                            // width 800, minimum 400 and dx 500, the width is clamped from 300 to
                            // 400 and x becomes 500, so the right edge stays at 900.
                            width = (from.width - dx).coerceAtLeast(min.width)
                            x = from.x + from.width - width
                        }
                        ResizeEdge.Right, ResizeEdge.TopRight, ResizeEdge.BottomRight ->
                            width = (from.width + dx).coerceAtLeast(min.width)
                        else -> Unit
                    }
                    when (edge) {
                        ResizeEdge.Top, ResizeEdge.TopLeft, ResizeEdge.TopRight -> {
                            // The top edge mirrors the left: the bottom stays fixed, and y follows
                            // the clamped height.
                            height = (from.height - dy).coerceAtLeast(min.height)
                            y = from.y + from.height - height
                        }
                        ResizeEdge.Bottom, ResizeEdge.BottomLeft, ResizeEdge.BottomRight ->
                            height = (from.height + dy).coerceAtLeast(min.height)
                        else -> Unit
                    }
                    frame.setBounds(x, y, width, height)
                    change.consume()
                }
            }
        }
    }
    Box(
        modifier = modifier
            .pointerHoverIcon(icon, overrideDescendants = true)
            .pointerInput(frame, edge, handler),
    )
}

private fun cursor(edge: ResizeEdge): Int = when (edge) {
    ResizeEdge.Left -> java.awt.Cursor.W_RESIZE_CURSOR
    ResizeEdge.Right -> java.awt.Cursor.E_RESIZE_CURSOR
    ResizeEdge.Top -> java.awt.Cursor.N_RESIZE_CURSOR
    ResizeEdge.Bottom -> java.awt.Cursor.S_RESIZE_CURSOR
    ResizeEdge.TopLeft -> java.awt.Cursor.NW_RESIZE_CURSOR
    ResizeEdge.TopRight -> java.awt.Cursor.NE_RESIZE_CURSOR
    ResizeEdge.BottomLeft -> java.awt.Cursor.SW_RESIZE_CURSOR
    ResizeEdge.BottomRight -> java.awt.Cursor.SE_RESIZE_CURSOR
}
