package com.telronix.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/**
 * The stored app-lock state as the settings pages see it. The PIN itself never leaves
 * [SettingsStore]; only whether one is set.
 *
 * [onOpen] asks for the PIN before Browse; [kids] limits browsing to [kidsChats].
 */
data class AppLockSettings(
    val pinSet: Boolean = false,
    val onOpen: Boolean = false,
    val kids: Boolean = false,
    val kidsChats: Set<Long> = emptySet(),
)

/**
 * Whether the PIN has been entered in this run of the app. Not stored: every launch starts
 * locked, and the Settings page and the kids gate ask again.
 */
object AppLockSession {
    private val state = MutableStateFlow(false)
    val unlocked: StateFlow<Boolean> = state.asStateFlow()

    fun unlock() {
        state.value = true
        ChatGate.refresh()
    }

    fun lock() {
        state.value = false
        ChatGate.refresh()
    }
}

/**
 * Which chats may be shown, from the kids lock. [allowed] is the kids' chat set while the kids
 * lock is on, null when every chat may be shown. [browsing] is what Browse and the favourites
 * apply right now: the same set, lifted (null) once the PIN has been entered this session, so a
 * parent who unlocked sees everything until the next launch.
 */
object ChatGate {
    // Null until a SettingsStore has published its stored lock.
    private val lock = MutableStateFlow<AppLockSettings?>(null)
    private val allowedState = MutableStateFlow<Set<Long>?>(null)
    private val browsingState = MutableStateFlow<Set<Long>?>(null)
    val allowed: StateFlow<Set<Long>?> = allowedState.asStateFlow()
    val browsing: StateFlow<Set<Long>?> = browsingState.asStateFlow()

    /** The browsing gate once the stored lock has been read; null means no gate. */
    suspend fun awaitBrowsing(): Set<Long>? {
        lock.first { it != null }
        return browsingState.value
    }

    internal fun publish(settings: AppLockSettings) {
        lock.value = settings
        refresh()
    }

    internal fun refresh() {
        val gate = lock.value?.takeIf { it.kids }?.kidsChats
        allowedState.value = gate
        browsingState.value = gate?.takeUnless { AppLockSession.unlocked.value }
    }
}

/** The kids lock's view of stored data. */
object KidsLock {
    /** The favourites the gate lets through; a null gate lets all through. */
    fun favourites(stored: Set<Long>, allowed: Set<Long>?): Set<Long> =
        if (allowed == null) stored else stored intersect allowed
}
