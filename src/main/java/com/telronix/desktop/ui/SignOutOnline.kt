package com.telronix.desktop.ui

import com.telronix.online.OnlineSubtitles

/** Signs out of the online service. */
private suspend fun signOutOnline(online: OnlineSubtitles) = online.signOut()
