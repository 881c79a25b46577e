package com.telronix.desktop.ui

import com.telronix.data.MediaItem
import com.telronix.data.PosterPick
import com.telronix.data.VideoCorrections
import com.telronix.ui.browse.correctionFor

/**
 * Applies one correction to this work's files and all the others' files. runCatching swallows any
 * failure without telling the caller.
 */
internal suspend fun correctWithOthers(state: ShellState, item: MediaItem, others: List<MediaItem>, pick: PosterPick?) {
    val settings = state.settings
    // One picture, every file: this work's files and those of the others correct together.
    runCatching {
        settings.correct(VideoCorrections.filesOf(item) + others.flatMap { VideoCorrections.filesOf(it) }, correctionFor(pick))
    }
}
