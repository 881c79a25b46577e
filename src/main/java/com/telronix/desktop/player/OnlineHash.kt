package com.telronix.desktop.player

import com.telronix.online.MovieHash
import java.io.File

/**
 * Delegates to MovieHash; it suspends, so call it from a coroutine.
 */
internal suspend fun onlineHash(file: File): String = MovieHash.of(file)
