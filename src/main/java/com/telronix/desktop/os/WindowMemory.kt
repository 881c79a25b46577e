package com.telronix.desktop.os

import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import com.telronix.platform.Logger
import java.awt.GraphicsEnvironment
import java.awt.Rectangle
import java.io.File
import java.util.Properties
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Remembers where the main window was and how big, across runs, in a small file in the data
 * folder. Placements the app makes on its own (the mini-player, fullscreen) are held out, so the
 * next run opens at the size the viewer chose.
 */
object WindowMemory {

    /** Why placement is not being remembered right now. */
    enum class Hold { MiniPlayer, Fullscreen }

    private const val TAG = "WindowMemory"
    private const val FILE = "window.properties"

    /** A placement is written once it has been still this long, not on every step of a drag. */
    private const val SETTLE_MS = 500L

    /** How long after the start the window manager may still resize the window as it frames it. */
    private const val FRAMED_MS = 3_000L

    /** The spot of a window never moved: on no screen, so the next start puts it in the middle again. */
    private const val UNPLACED = Int.MIN_VALUE

    private val holds = MutableStateFlow(emptySet<Hold>())
    @Volatile private var file: File? = null

    /** The last floating rectangle, kept while the window is maximized. */
    private var floating: Rectangle? = null

    /** The size [restore] handed out, asked again should the window open at another. */
    private var restored: DpSize? = null

    fun freeze(hold: Hold, on: Boolean) = holds.update { if (on) it + hold else it - hold }

    /**
     * The window as it was left last time in [dir], or [default] in the middle of the screen. A
     * spot on a screen that is no longer there is dropped for the middle, keeping the size.
     */
    fun restore(dir: File, default: DpSize): WindowState {
        val at = File(dir, FILE).also { file = it }
        // Nothing is known of the window till the file says it.
        floating = null
        restored = null
        val saved = runCatching {
            Properties().apply { at.inputStream().use(::load) }
        }.getOrNull() ?: return WindowState(position = WindowPosition(Alignment.Center), size = default)
        val rect = runCatching {
            Rectangle(
                saved.getProperty("x").toInt(),
                saved.getProperty("y").toInt(),
                saved.getProperty("width").toInt(),
                saved.getProperty("height").toInt(),
            )
        }.getOrNull() ?: return WindowState(position = WindowPosition(Alignment.Center), size = default)
        floating = rect
        val position = if (onScreen(rect)) {
            WindowPosition(rect.x.dp, rect.y.dp)
        } else {
            WindowPosition(Alignment.Center)
        }
        val maximized = saved.getProperty("maximized") == "true"
        restored = DpSize(rect.width.dp, rect.height.dp)
        return WindowState(
            placement = if (maximized) WindowPlacement.Maximized else WindowPlacement.Floating,
            position = position,
            size = DpSize(rect.width.dp, rect.height.dp),
        )
    }

    private fun onScreen(rect: Rectangle): Boolean = runCatching {
        GraphicsEnvironment.getLocalGraphicsEnvironment().screenDevices
            .any { it.defaultConfiguration.bounds.intersects(rect) }
    }.getOrDefault(true)

    /** Writes the window's placement each time it settles, for as long as the window is up. */
    suspend fun follow(state: WindowState) = coroutineScope {
        // AWT sizes the window before it knows the window manager's frame, from a guess: the first
        // size it then reports is undone, so the window opens at the size it was left at. A window
        // that opens maximized is framed when it is first un-maximized; the sizes it reports till
        // then are the screen's.
        restored?.let { asked ->
            launch {
                var screen: DpSize? = null
                snapshotFlow { state.placement to state.size }
                    .onEach { (placement, size) -> if (placement != WindowPlacement.Floating) screen = size }
                    .first { it.first == WindowPlacement.Floating }
                withTimeoutOrNull(FRAMED_MS) { snapshotFlow { state.size }.first { it != asked && it != screen } }
                    ?.let { if (state.placement == WindowPlacement.Floating) state.size = asked }
            }
        }
        val placements = snapshotFlow { Snapshot(state.placement, state.isMinimized, state.position, state.size) }
        combine(placements, holds) { now, held -> now.takeIf { held.isEmpty() } }
            .collectLatest { now ->
                now ?: return@collectLatest
                delay(SETTLE_MS)
                save(now)
            }
    }

    /** What is remembered of the window, read together so one change makes one write. */
    private data class Snapshot(
        val placement: WindowPlacement,
        val minimized: Boolean,
        val position: WindowPosition,
        val size: DpSize,
    )

    private fun save(now: Snapshot) {
        val at = file ?: return
        // Minimized and fullscreen windows say nothing about where the viewer wants the window.
        if (now.minimized || now.placement == WindowPlacement.Fullscreen) return
        if (now.placement == WindowPlacement.Floating) {
            // A window not moved yet keeps the spot it was put at; its size is news all the same.
            val spot = now.position as? WindowPosition.Absolute
            floating = Rectangle(
                spot?.x?.value?.toInt() ?: floating?.x ?: UNPLACED,
                spot?.y?.value?.toInt() ?: floating?.y ?: UNPLACED,
                now.size.width.value.toInt(),
                now.size.height.value.toInt(),
            )
        }
        // A maximized window keeps the floating rectangle it will return to.
        val rect = floating ?: return
        val props = Properties().apply {
            setProperty("x", rect.x.toString())
            setProperty("y", rect.y.toString())
            setProperty("width", rect.width.toString())
            setProperty("height", rect.height.toString())
            setProperty("maximized", (now.placement == WindowPlacement.Maximized).toString())
        }
        runCatching {
            at.parentFile?.mkdirs()
            at.outputStream().use { props.store(it, null) }
        }.onFailure { Logger.w(TAG, "could not remember the window: ${it.message}") }
    }
}
