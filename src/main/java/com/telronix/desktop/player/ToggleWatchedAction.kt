/*
 * Builds a callback that takes the toggled item and passes it to toggleWatchedOf, along with the
 * captured item, stores, shared state and settings.
 */
package com.telronix.desktop.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.telronix.data.MediaItem
import com.telronix.data.SettingsStore
import com.telronix.data.WatchedRecord
import com.telronix.data.WatchedStore

 /**
  * The lambda keeps the State holders and the markedHere set by reference, so each call sees their
  * values at that moment.
  */
 internal fun toggleWatchedAction(
    item: MediaItem,
    watched: WatchedStore,
    markedHere: MutableSet<String>,
    watchedKeys: State<Map<String, WatchedRecord>>,
    flash: MutableState<Flash?>,
    current: MutableState<PlayerMedia?>,
    status: State<PlaybackStatus>,
    settings: SettingsStore,
): (MediaItem) -> Unit =
    { toggled ->
        toggleWatchedOf(item, watched, markedHere, watchedKeys, flash, current, status, settings, toggled)
    }
