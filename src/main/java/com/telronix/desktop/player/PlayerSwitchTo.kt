/*
 * Wraps switchTo as a (MediaItem) -> Unit value that holds the engine, the current media, both id
 * sets and both stores, so callers pass only the item.
 */
package com.telronix.desktop.player

import androidx.compose.runtime.MutableState

import com.telronix.data.MediaItem
import com.telronix.data.SettingsStore
import com.telronix.data.WatchedStore
import com.telronix.desktop.cast.SwitchingEngine

/** Switch the open file to another item. */
internal data class PlayerSwitchTo(
    val engine: SwitchingEngine,
    val current: MutableState<PlayerMedia?>,
    val watchedHere: Set<String>,
    val markedHere: Set<String>,
    val watched: WatchedStore,
    val settings: com.telronix.data.SettingsStore,
) : (MediaItem) -> Unit {
    /**
     * watchedHere and markedHere share a type, so swapping them would still compile; the argument
     * order must match switchTo.
     */
    override fun invoke(item: MediaItem) =
        switchTo(engine, current, watchedHere, markedHere, watched, settings, item)
}
