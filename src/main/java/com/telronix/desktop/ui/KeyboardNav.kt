package com.telronix.desktop.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import com.telronix.desktop.player.PlayerRemote
import kotlinx.coroutines.launch

private val ARROWS = setOf(NavKey.Left, NavKey.Right, NavKey.Up, NavKey.Down)

/** Forwards preview key events to [nav] together with the current item [count]; handled keys are consumed. */
fun Modifier.navKeys(nav: KeyboardNav, count: () -> Int): Modifier =
    onPreviewKeyEvent { nav.onKey(it, count()) }

/**
 * Registers one navigation cell: attaches [requester], requests focus once [KeyboardNav.pending]
 * equals [index], and keeps [KeyboardNav.current] in sync with this cell's focus.
 */
@Composable
fun Modifier.navCell(
    nav: KeyboardNav,
    index: Int,
    requester: FocusRequester = remember { FocusRequester() },
): Modifier {
    LaunchedEffect(nav.pending, index) {
        if (nav.pending == index) {
            // requestFocus throws when the requester is not yet attached to a focusable node, so
            // the failure is swallowed.
            runCatching { requester.requestFocus() }
            // Clearing pending restarts this effect in every cell with a null key, so focus is
            // requested only once per request, even if it failed.
            nav.pending = null
        }
    }
    val track = remember(nav, index) { { f: FocusState ->
        if (f.hasFocus) nav.current = index else if (nav.current == index) nav.current = -1
    } }
    return this.focusRequester(requester).onFocusChanged(track)
}

/** Remembers a [KeyboardNav] for [surface]; a new one is created when the surface changes. */
@Composable
internal fun rememberKeyboardNav(surface: NavSurface): KeyboardNav {
    val scope = rememberCoroutineScope()
    return remember(surface) { KeyboardNav(surface, scope) }
}

/**
 * Home/End scroll [list] to its first/last item without moving focus.
 * Combinations with Alt or Shift are not handled.
 */
@Composable
fun Modifier.homeEndScrolls(list: LazyListState): Modifier {
    val scope = rememberCoroutineScope()
    return onKeyEvent { ev ->
        if (ev.type != KeyEventType.KeyDown || ev.isAltPressed || ev.isShiftPressed) {
            false
        } else when (ev.key) {
            Key.MoveHome -> { scope.launch { list.scrollToItem(0) }; true }
            Key.MoveEnd -> {
                scope.launch {
                    // An empty list gives -1, coerced to 0; with 10 items this scrolls to index 9.
                    list.scrollToItem((list.layoutInfo.totalItemsCount - 1).coerceAtLeast(0))
                }
                true
            }
            else -> false
        }
    }
}

/**
 * Arrows that the focused control leaves unhandled move the focus to the nearest control that way
 * ([PlayerRemote.direction]), as a remote's do; an arrow with nothing that way is not consumed.
 */
@Composable
fun Modifier.arrowsMoveFocus(): Modifier {
    val focus = LocalFocusManager.current
    return onKeyEvent { ev -> ev.type == KeyEventType.KeyDown && PlayerRemote.direction(ev.key)?.let(focus::moveFocus) == true }
}
