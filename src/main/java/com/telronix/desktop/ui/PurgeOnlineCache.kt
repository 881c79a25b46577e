package com.telronix.desktop.ui

import com.telronix.online.OnlineSubtitles

/** Purges the online subtitle cache. */
private fun purgeOnlineCache(online: OnlineSubtitles) = online.purge()
