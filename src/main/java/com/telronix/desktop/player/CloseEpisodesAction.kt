package com.telronix.desktop.player

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

/**
 * Closes the episode rail through [closeEpisodes], which hides the
 * overlay and hands focus back.
 */
internal class CloseEpisodesAction(
    private val showEpisodes: MutableState<Boolean>,
    private val focus: FocusRequester,
) : () -> Unit {
    /**
     * Lets closing be passed as a plain () -> Unit callback, while the logic stays in
     * closeEpisodes.
     */
    override fun invoke() = closeEpisodes(showEpisodes, focus)
}
