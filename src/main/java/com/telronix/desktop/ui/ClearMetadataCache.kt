package com.telronix.desktop.ui

import androidx.compose.runtime.MutableLongState
import com.telronix.i18n.Messages
import com.telronix.online.OnlineMetadata
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Svuota la cache dei metadata (su IO) e ne riazzera il contatore. */
private suspend fun clearMetadataCache(
    toast: (String) -> Unit,
    s: Messages,
    online: OnlineMetadata,
    bytes: MutableLongState,
) {
    // Purge runs on the IO dispatcher; the counter resets only if purge returns without throwing.
    withContext(Dispatchers.IO) { online.purge() }
    bytes.longValue = 0L
    toast(s.metadataCacheCleared)
}
