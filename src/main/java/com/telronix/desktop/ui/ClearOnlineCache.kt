/*
 * Wipes the online subtitle cache off the calling thread, then zeroes the shown cache size and
 * tells the user.
 */
package com.telronix.desktop.ui

import androidx.compose.runtime.MutableLongState

import com.telronix.i18n.Messages
import com.telronix.online.OnlineSubtitles

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Clears the online cache and says so. */
private suspend fun clearOnlineCache(
    online: OnlineSubtitles,
    toast: (String) -> Unit,
    messages: Messages,
    cachedBytes: MutableLongState,
) {
    withContext(Dispatchers.IO) { online.purge() }
    // Zeroed directly instead of re-measuring the cache.
    cachedBytes.longValue = 0L
    toast(messages.onlineCacheCleared)
}
