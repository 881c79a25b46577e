/*
 * Wraps the mini player window's toggle in a callback to invoke later.
 */
package com.telronix.desktop.player

import com.telronix.desktop.os.MiniPlayerWindow

internal fun toggleMiniPlayer(miniPlayer: MiniPlayerWindow): () -> Unit =
    miniPlayer::toggle
