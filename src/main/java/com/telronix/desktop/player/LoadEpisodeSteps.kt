package com.telronix.desktop.player

import androidx.compose.runtime.MutableState
import com.telronix.data.EpisodeNeighbours
import com.telronix.data.EpisodeSteps
import com.telronix.data.MediaItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Publishes up to three values: the tag placeholder, the media's own steps, then the named steps.
 */
internal suspend fun loadEpisodeSteps(item: MediaItem, episodes: MutableState<EpisodeSteps>, current: MutableState<PlayerMedia>) {
    // Immediate: streaming tag only (online names come later)
    episodes.value = EpisodeSteps(tag = EpisodeNeighbours.tagOf(item))
    // The current media supplies its own neighbours; on failure the
    // placeholder above stays.
    val found = runCatching { current.value.episodes() }.getOrDefault(episodes.value)
    episodes.value = found
    // Online names are added after the steps are shown, off the main thread;
    // the state only changes if naming produced something different.
    val decorated = runCatching { withContext(Dispatchers.IO) { nameEpisodes(found, item) } }.getOrDefault(found)
    // An equal result leaves the state untouched; a naming failure keeps the unnamed steps.
    if (decorated != found) episodes.value = decorated
}
