package com.telronix.ui.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * The back actions of what is on screen, newest on top. Escape (or a remote's back key) calls
 * [back], which runs the newest action that is enabled: an open player before an open chat before
 * the page under it.
 */
class BackStack {
    /** One registered action; [enabled] is updated on every composition of its [BackHandler]. */
    internal class Entry(var enabled: Boolean, val onBack: () -> Unit)

    private val entries = mutableListOf<Entry>()

    internal fun add(entry: Entry) = synchronized(entries) { entries.add(entry) }

    internal fun remove(entry: Entry) = synchronized(entries) { entries.remove(entry) }

    /** Runs the newest enabled back action; false when there is none, so the key can go elsewhere. */
    fun back(): Boolean {
        val top = synchronized(entries) { entries.lastOrNull { it.enabled } } ?: return false
        top.onBack()
        return true
    }
}

/** The shell's [BackStack]; a lone default one outside the shell, so pages compose on their own. */
val LocalBackStack = staticCompositionLocalOf { BackStack() }

/**
 * Registers [onBack] on [LocalBackStack] while this is composed. Handlers composed later sit above
 * earlier ones; a disabled handler keeps its place but is skipped.
 */
@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val stack = LocalBackStack.current
    val latest by rememberUpdatedState(onBack)
    // The entry calls the latest lambda, so it is registered once and not re-added on recomposition.
    val entry = remember { BackStack.Entry(enabled) { latest() } }
    SideEffect { entry.enabled = enabled }
    DisposableEffect(stack, entry) {
        stack.add(entry)
        onDispose { stack.remove(entry) }
    }
}
