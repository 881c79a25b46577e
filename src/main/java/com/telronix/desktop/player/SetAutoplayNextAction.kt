package com.telronix.desktop.player

import com.telronix.data.SettingsStore
import kotlinx.coroutines.CoroutineScope

/**
 * Persists the autoplay-next setting; a failed write is ignored.
 */
internal class SetAutoplayNextAction(
    private val settings: SettingsStore,
    private val on: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // Any exception from the write is swallowed, so the stored setting may stay unchanged
        // without notice.
        runCatching { settings.setAutoplayNext(on) }
    }
}
