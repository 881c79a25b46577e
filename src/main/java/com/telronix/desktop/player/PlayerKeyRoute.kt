package com.telronix.desktop.player

import androidx.compose.ui.input.key.KeyEvent

// Keys that arrive at the window, handed to the player route while one is open.
//
// A key is left alone while a control of the player holds the focus, while a
// text box is being edited, or while a text input is active and the window
// itself has lost the focus.
object PlayerKeyRoute {

    /** A route that wants the window's keys; passed to [open]. */
    class Route(
        /** Reacts to a key; true when it used the key. */
        val handle: (KeyEvent) -> Boolean,
        /** Is the focus on a control of the player? Such a key is that control's. */
        val focusInside: () -> Boolean,
        /** Is a text box holding the focus? The window must not hand over the keys. */
        val typing: () -> Boolean,
        /** Moves the keyboard focus back before a key is handled. */
        val refocus: () -> Unit,
    )

    /**
     * Holds at most one route; open replaces it outright, so the last route opened gets the keys.
     */
    private var route: Route? = null

    /** Whether a text input is active. Read every time a key arrives. */
    var textInput: () -> Boolean = { false }

    /** Whether the window itself still holds the focus. Read every time a key arrives. */
    var pageHasFocus: () -> Boolean = { false }

    /** Is the player on screen to take the keys? */
    val isOpen: Boolean get() = route != null

    /** The player route appears and takes the keys. */
    fun open(route: Route) {
        this.route = route
    }

    /** The player route leaves. Only the route that is open closes it, so two routes cannot trade the keys. */
    fun close(route: Route) {
        // Route is not a data class, so == compares identity: a route that was already replaced
        // cannot clear the one now open.
        if (this.route == route) this.route = null
    }

    /**
     * Hands the current route a key that arrived at the window. Reports whether the route used it,
     * so the window can pass everything else on.
     */
    fun onWindowKey(event: KeyEvent): Boolean {
        // No player open: the key is not ours.
        val current = route ?: return false
        // A check that throws falls back to the answer that does not take the key.
        val focusInside = guarded(false) { current.focusInside() }
        val typing = guarded(true) { current.typing() }
        val textInput = guarded(true) { PlayerKeyRoute.textInput() }
        val pageHasFocus = guarded(false) { PlayerKeyRoute.pageHasFocus() }
        // All four checks are read before refocus, so a refused key never moves the focus.
        if (!takesKey(focusInside = focusInside, typing = typing, textInput = textInput, pageHasFocus = pageHasFocus)) return false
        // A failing refocus does not stop the key from being handled.
        try { current.refocus() } catch (_: Throwable) { /* the key stays ours either way */ }
        // Unlike the checks, handle is not guarded, so an exception from it reaches the caller of
        // onWindowKey.
        return current.handle(event)
    }

    /**
     * Whether the player claims the key. Not if the focus is on a control of the player, if a
     * text box is being edited, or if a text input is active while the window has lost the focus.
     */
    internal fun takesKey(
        focusInside: Boolean,
        typing: Boolean,
        textInput: Boolean,
        pageHasFocus: Boolean,
    ): Boolean = when {
        focusInside -> false
        typing -> false
        // Text input alone does not refuse the key: with textInput and pageHasFocus both true, the
        // key is still taken.
        textInput && !pageHasFocus -> false
        else -> true
    }

    /** Runs [check], answering [fallback] when it throws. */
    private inline fun guarded(fallback: Boolean, check: () -> Boolean): Boolean =
        try { check() } catch (_: Throwable) { fallback }
}
