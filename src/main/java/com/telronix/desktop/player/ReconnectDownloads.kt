/*
 * Asks Td to retry connecting and discards any exception the retry throws.
 */
package com.telronix.desktop.player

import com.telronix.data.Td

 internal suspend fun reconnectDownloads() {
    runCatching { Td.retryConnecting() }
}
