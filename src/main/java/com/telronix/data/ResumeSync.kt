package com.telronix.data

import com.telronix.platform.Background
import com.telronix.platform.Logger
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Shares Continue watching between the viewer's devices while the "sync playback" setting is on:
 * the positions saved elsewhere are pulled in, merged (the newer save of a video wins) and the
 * merged list pushed back. The carrier is [channel], which the Telegram side sets once signed in;
 * without one nothing is synced.
 */
object ResumeSync {
    /** Carries the positions to the other devices and back. */
    interface Channel {
        suspend fun pull(): List<ResumeRecord>
        suspend fun push(records: List<ResumeRecord>)
    }

    @Volatile var channel: Channel? = null
    private var pending: Job? = null

    /** Syncs after [delayMs]; a newer call replaces a pending one, so bursts sync once. */
    @Synchronized
    fun syncSoon(settings: SettingsStore, delayMs: Long = 5_000L) {
        pending?.cancel()
        pending = Background.scope.launch {
            delay(delayMs)
            runCatching { syncNow(settings) }.onFailure { Logger.w("ResumeSync", "sync failed: ${it.message}") }
        }
    }

    suspend fun syncNow(settings: SettingsStore) {
        if (!settings.resumeSync.value) return
        val through = channel ?: return
        val merged = merge(settings.continueWatching.value, through.pull())
        settings.restoreResume(merged)
        through.push(merged)
    }

    /** One line per video, the most recently saved; newest first. */
    fun merge(local: List<ResumeRecord>, remote: List<ResumeRecord>): List<ResumeRecord> =
        (local + remote).groupBy { it.key }.values.map { same -> same.maxBy { it.updatedAt } }
            .sortedByDescending { it.updatedAt }
}
