/*
 * Names found episode steps through EpisodeNames with the current online metadata;
 * loadEpisodeSteps runs this on the IO dispatcher and keeps the unnamed steps if it throws.
 */
package com.telronix.desktop.player

import com.telronix.data.EpisodeSteps
import com.telronix.data.MediaItem
import com.telronix.online.EpisodeNames
import com.telronix.online.OnlineMetadata

internal suspend fun nameEpisodes(found: EpisodeSteps, item: MediaItem): EpisodeSteps = EpisodeNames.named(found, item, OnlineMetadata.current)
