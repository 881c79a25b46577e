package com.telronix.desktop.os

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class WindowGeometryTest {

    @Test
    fun leftAndTopDragsHoldTheOppositeEdgesAtTheMinimum() {
        val start = Bounds(100, 100, 800, 600)
        // Dragging the top-left corner 500 px in: the width stops at 400, the height at 300.
        assertEquals(Bounds(500, 400, 400, 300), WindowResize.resize(start, ResizeEdge.TopLeft, 500, 500, 400, 300))
        assertEquals(Bounds(100, 100, 850, 600), WindowResize.resize(start, ResizeEdge.Right, 50, 90, 400, 300))
    }

    @Test
    fun unmaximizedWindowKeepsTheGrabPointsShare() {
        // Grabbed at three quarters of a 1920 px header: the 800 px window sits with 600 px left of the pointer.
        assertEquals(Bounds(840, 0, 800, 600), WindowResize.unmaximizeUnder(1440, 10, 1440, 10, 1920, 800, 600))
    }

    @Test
    fun miniPlayerSitsBottomRightAt16By9() {
        assertEquals(Bounds(1416, 746, 480, 270), MiniGeometry.place(Bounds(0, 0, 1920, 1040)))
        // A small screen still gets the 320 px floor.
        assertEquals(Bounds(296, 396, 320, 180), MiniGeometry.place(Bounds(0, 0, 640, 600)))
    }

    @Test
    fun aWindowFramedSmallerThanAskedGoesBackToTheSizeItWasLeftAt(): Unit = runBlocking {
        val dir = Files.createTempDirectory("window").toFile()
        val saved = File(dir, "window.properties").apply { writeText("x=0\ny=0\nwidth=1272\nheight=795\nmaximized=false\n") }
        val state = WindowMemory.restore(dir, DpSize(800.dp, 600.dp))
        val following = launch { WindowMemory.follow(state) }
        delay(100)
        // The window manager's frame is not the one AWT guessed: the window shows 8 x 5 smaller.
        state.size = DpSize(1264.dp, 790.dp)
        repeat(30) { Snapshot.sendApplyNotifications(); delay(50) }
        following.cancel()
        assertEquals(DpSize(1272.dp, 795.dp), state.size)
        assertTrue("width=1272" in saved.readText() && "height=795" in saved.readText())
        dir.deleteRecursively()
    }

    /** A window never moved keeps its size and maximized state; one opened maximized is framed when first un-maximized. */
    @Test
    fun aWindowNeverMovedOrOpenedMaximizedComesBackAtItsSize(): Unit = runBlocking {
        val dir = Files.createTempDirectory("window").toFile()
        val saved = File(dir, "window.properties")
        var state = WindowMemory.restore(dir, DpSize(1280.dp, 800.dp))
        var following = launch { WindowMemory.follow(state) }
        suspend fun settle() = repeat(15) { Snapshot.sendApplyNotifications(); delay(50) }
        state.size = DpSize(1000.dp, 600.dp)
        settle()
        state.placement = WindowPlacement.Maximized
        settle()
        following.cancel()
        assertTrue("width=1000" in saved.readText() && "maximized=true" in saved.readText())

        saved.writeText("x=50\ny=50\nwidth=1100\nheight=650\nmaximized=true\n")
        state = WindowMemory.restore(dir, DpSize(1280.dp, 800.dp))
        following = launch { WindowMemory.follow(state) }
        // Maximized, it reports the screen's size; un-maximized, that first, then 8 x 5 less than asked.
        state.size = DpSize(1282.dp, 806.dp)
        settle()
        state.placement = WindowPlacement.Floating
        settle()
        state.size = DpSize(1092.dp, 645.dp)
        settle()
        following.cancel()
        assertEquals(DpSize(1100.dp, 650.dp), state.size)
        dir.deleteRecursively()
    }
}
