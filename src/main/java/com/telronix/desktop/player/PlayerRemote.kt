/*
 * Turns key presses into focus moves or player actions, with null meaning the key has no mapping,
 * so callers can tell handled keys from unhandled ones.
 */
package com.telronix.desktop.player

import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.input.key.Key
import com.telronix.desktop.ui.RemoteKey

/**
 * Maps remote and keyboard keys to focus directions and player actions.
 */
object PlayerRemote {
    /** Keys that confirm the focused item. */
    val OK: Set<Key> = setOf(Key.Enter, Key.NumPadEnter, Key.Spacebar, Key.DirectionCenter)

    /**
     * Only the four arrow keys map to a direction; any other key, including the ones in OK, yields
     * null.
     */
    fun direction(key: Key): FocusDirection? = when (key) {
        Key.DirectionUp -> FocusDirection.Up
        Key.DirectionDown -> FocusDirection.Down
        Key.DirectionLeft -> FocusDirection.Left
        Key.DirectionRight -> FocusDirection.Right
        else -> null
    }

    /**
     * With no else branch, this when must cover every RemoteKey plus null, so adding a RemoteKey
     * entry needs a branch here.
     */
    fun actionFor(key: RemoteKey?): PlayerAction? = when (key) {
        RemoteKey.Back, RemoteKey.Stop -> PlayerAction.Back
        RemoteKey.PlayPause -> PlayerAction.TogglePlay
        RemoteKey.Play -> PlayerAction.Play
        RemoteKey.Pause -> PlayerAction.Pause
        // Rewind and FastForward seek the same 10000 in opposite directions.
        RemoteKey.Rewind -> PlayerAction.SeekBy(-10000L)
        RemoteKey.FastForward -> PlayerAction.SeekBy(10000L)
        RemoteKey.Next -> PlayerAction.NextEpisode
        RemoteKey.Previous -> PlayerAction.PreviousEpisode
        // No player action for these.
        RemoteKey.Home, RemoteKey.Menu, null -> null
    }
}
