/*
 * Runs a scripted, dev-only series of player actions: 3D mode, adding a subtitle, mini-player,
 * fullscreen toggling, subtitle style, typed and pressed keys, seek, pause with a state dump, and
 * quit. Each step runs in this fixed order and logs to stdout with a "dev:" prefix. Every step
 * waits through awaitPlaybackUntil against one shared start time t0. Because steps run one after
 * another, a step whose offset has already passed by the time earlier steps finish runs right
 * after them.
 */
package com.telronix.desktop.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState
import com.telronix.data.SettingsStore
import com.telronix.desktop.os.MiniPlayerWindow
import com.telronix.player.Stereo3d
import com.telronix.player.SubtitleStyle
import java.io.File
import kotlinx.coroutines.delay

/** Runs every dev-only option in order. Each step first waits for the player to open and then
 * until its offset, counted from the start of this sequence, has passed. */
internal suspend fun runDevSequence(
    stereo: Stereo3d?,
    sub: String?,
    miniAfter: Long?,
    thisWindow: FrameWindowScope,
    mini: MiniPlayerWindow,
    fullscreenAfter: Long?,
    state: WindowState,
    fullscreenRounds: Int,
    styleAfter: Long?,
    style: SubtitleStyle?,
    store: SettingsStore,
    keysAfter: Long?,
    keys: String,
    seekAfter: Long?,
    seekTo: Long?,
    presses: List<Pair<Long, String>>,
    pauseAfter: Long?,
    quitAfter: Long?,
    application: ApplicationScope,
    engineState: MutableState<PlaybackEngine?>,
    fullscreenState: MutableState<Boolean>,
) {
    // Without an engine, the whole sequence is skipped.
    val e = engineState.value ?: return
    // t0 is read once, so every offset below counts from here. For example, if opening takes 800
    // ms, the stereo (300) and subtitle (500) steps both run at once.
    val t0 = System.currentTimeMillis()

    stereo?.let {
        awaitPlaybackUntil(e, t0, 300)
        e.setStereo3d(it)
        println("dev: stereo $it")
    }
    sub?.let {
        awaitPlaybackUntil(e, t0, 500)
        println("dev: sub-add ${e.addSubtitle(File(it).absolutePath)}")
    }
    miniAfter?.let {
        awaitPlaybackUntil(e, t0, it)
        val win = thisWindow.window
        println("dev: window ${win.bounds}")
        mini.enter()
        // The fixed pauses around enter and leave come before reading bounds and the always-on-top
        // flag.
        delay(1000)
        println("dev: mini ${win.bounds} on top ${win.isAlwaysOnTop}")
        mini.leave()
        delay(500)
        println("dev: back ${win.bounds} on top ${win.isAlwaysOnTop}")
    }
    fullscreenAfter?.let {
        awaitPlaybackUntil(e, t0, it)
        val win = thisWindow.window
        println("dev: start ${win.geometry(state.placement)}")
        // Each round switches fullscreen on and then off, so the window ends windowed. With zero
        // rounds, only the start geometry is logged.
        repeat(fullscreenRounds) {
            fullscreenState.value = true
            delay(1000)
            println("dev: fullscreen ${win.geometry(state.placement)}")
            fullscreenState.value = false
            delay(1000)
            println("dev: back ${win.geometry(state.placement)}")
        }
    }
    // This step runs only when both the offset and a style are given.
    styleAfter?.let { ms ->
        style?.let { s ->
            awaitPlaybackUntil(e, t0, ms)
            store.setSubtitleStyle(s)
            println("dev: style $s")
        }
    }
    keysAfter?.let { ms ->
        keys.takeIf { it.isNotEmpty() }?.let { k ->
            awaitPlaybackUntil(e, t0, ms)
            // Dev-only: bring the window to the front before typing, then log the delays afterwards.
            thisWindow.window.toFront()
            delay(300)
            typeKeys(k)
            delay(300)
            println("dev: after keys '$k' ${e.state.value.delays}")
        }
    }
    // A seek needs both its offset and a target position.
    if (seekAfter != null && seekTo != null) {
        awaitPlaybackUntil(e, t0, seekAfter)
        e.seekTo(seekTo)
    }
    // Dev-only focus → press → log: press each key at its own time.
    presses.sortedBy { it.first }.forEach { (ms, key) ->
        awaitPlaybackUntil(e, t0, ms)
        // The keys were sorted by offset above, so the waits never go backwards. For example,
        // presses at 2000 and 1000 ms run as 1000, then 2000.
        thisWindow.window.toFront()
        pressKey(key)
        println("dev: pressed $key at ${e.state.value.positionMs} ms")
    }
    pauseAfter?.let {
        awaitPlaybackUntil(e, t0, it)
        e.pause()
        println("dev: state ${e.state.value}")
        // After pausing, the full state, every track and every detail pair are logged.
        e.tracks.value.forEach { track -> println("dev: track $track") }
        e.details().forEach { (k, v) -> println("dev: $k = $v") }
    }
    quitAfter?.let {
        awaitPlaybackUntil(e, t0, it)
        // Quitting comes last, so it ends the app after all earlier steps.
        application.exitApplication()
    }
}

/** Suspends until the player has opened, then until [ms] have passed since [t0]. */
private suspend fun awaitPlaybackUntil(e: PlaybackEngine, t0: Long, ms: Long) {
    // Polls every 20 ms with no timeout, so this waits forever if the player never opens.
    while (!e.state.value.opened) delay(20)
    // For example, with ms=5000 and 3200 ms elapsed, this waits 1800 ms. With 6000 ms elapsed,
    // remaining is negative and there is no wait.
    val remaining = ms - (System.currentTimeMillis() - t0)
    if (remaining > 0) delay(remaining)
}
