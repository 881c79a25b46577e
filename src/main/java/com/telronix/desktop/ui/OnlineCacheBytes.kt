package com.telronix.desktop.ui

import com.telronix.online.OnlineSubtitles

/** How much the online subtitle cache is using, in bytes. */
private fun onlineCacheBytes(online: OnlineSubtitles): Long = online.cacheBytes()
