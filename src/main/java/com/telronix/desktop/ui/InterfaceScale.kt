package com.telronix.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.awtEventOrNull
import androidx.compose.ui.focus.focusRestorer
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.Density
import com.telronix.data.UiScale
import com.telronix.desktop.os.OsInfo
import java.awt.event.KeyEvent as AWTKeyEvent

/** Idle time after which the cursor hides. */
const val CURSOR_IDLE_MS = 3_000L

/**
 * Applies the user's [UiScale] on top of the system density, keeping the
 * system's font scale.
 *
 * [bigScreen] = the TV-ui shell: [TvScale] then derives the factor from the
 * window's container size (in dp of the system density) and the chosen scale.
 */
@Composable
fun ProvideInterfaceScale(scale: UiScale, bigScreen: Boolean, content: @Composable () -> Unit) {
    val system = LocalDensity.current
    // In the remote UI [TvScale] sizes the element from the window size,
    // taking the interface factor (Small/Normal/Large) into account.
    val factor: Float
    if (bigScreen) {
        val size = LocalWindowInfo.current.containerSize
        // containerSize is in pixels. Dividing by the system density (not the scaled one) gives
        // dp, e.g. 1920 px at density 2 → 960 dp.
        val width = size.width / system.density
        val height = size.height / system.density
        factor = TvScale.factor(width, height, scale)
    } else {
        // The classic UI: the chosen scale's own factor.
        factor = scale.factor
    }
    // Keyed on all three inputs, so a window resize or a scale change builds a new Density.
    // fontScale stays the system's, so only the density is multiplied by the factor.
    val density = remember(system.density, system.fontScale, factor) {
        Density(system.density * factor, system.fontScale)
    }
    CompositionLocalProvider(LocalDensity provides density, content = content)
}

/**
 * Reads a remote key: a key press that AWT reports without a key code is
 * classified by the raw code in its parameter string. null — not a remote key.
 */
fun remoteKeyOf(event: KeyEvent): RemoteKey? {
    // Only presses count, so a press and its release never yield the same key twice.
    if (event.type != KeyEventType.KeyDown) return null
    // Compose wraps the AWT event in its own; awtEventOrNull unwraps it.
    val awt = event.awtEventOrNull ?: return null
    // Keys that AWT maps to a key code go to normal handling. Only code-less presses are read from
    // the parameter string.
    if (awt.keyCode != AWTKeyEvent.VK_UNDEFINED) return null
    val raw = RemoteKeys.rawCodeIn(awt.paramString()) ?: return null
    val system = when {
        OsInfo.isWindows() -> RemoteKeys.System.Windows
        OsInfo.isMac() -> RemoteKeys.System.Mac
        else -> RemoteKeys.System.Linux
    }
    // awt.keyCode is always VK_UNDEFINED at this point, so classification rests on raw and system.
    return RemoteKeys.classify(awt.keyCode, raw, system)
}

/**
 * In the remote UI adds a `focusRestorer`, so focus returns to the last-focused
 * child on re-entering this node. The classic UI: noop.
 */
fun Modifier.remembersRemoteItem(): Modifier =
    if (BigScreen.on) focusRestorer() else this
