package com.telronix.desktop.ui

import com.telronix.online.OnlineMetadata

/** Legge la dimensione corrente della cache ([OnlineMetadata.cacheBytes]). */
private fun loadCacheBytes(online: OnlineMetadata): Long = online.cacheBytes()
