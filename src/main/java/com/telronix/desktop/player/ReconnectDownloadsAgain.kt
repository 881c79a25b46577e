/*
 * Makes the same Td reconnect attempt as reconnectDownloads, discarding any exception it throws.
 */
package com.telronix.desktop.player

import com.telronix.data.Td

 internal suspend fun reconnectDownloadsAgain() {
    runCatching { Td.retryConnecting() }
}
