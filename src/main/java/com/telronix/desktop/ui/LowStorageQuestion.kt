package com.telronix.desktop.ui

import com.telronix.data.MediaItem
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The low-storage question. `ask` shows it and suspends until it is
 * answered; `offer` shows it with no one waiting on the answer.
 */
object LowStorageQuestion {
    /** `answer` is null when the host answers alone ([offer]). */
    class Ask internal constructor(
        val item: MediaItem,
        val keep: Boolean,
        val answer: CompletableDeferred<Boolean>?,
    )

    private val _pending = MutableStateFlow<Ask?>(null)
    val pending: StateFlow<Ask?> = _pending.asStateFlow()

    /**
     * Suspends until the host answers. Cancelling the caller also removes the question.
     */
    suspend fun ask(item: MediaItem): Boolean {
        val answer = CompletableDeferred<Boolean>()
        _pending.value = Ask(item, keep = false, answer)
        return try {
            answer.await()
        } finally {
            // Clear the question if it is still this one, even on failure.
            if (_pending.value?.answer === answer) _pending.value = null
        }
    }

    /** Shows the question with no one waiting on an answer. */
    fun offer(item: MediaItem) {
        _pending.value = Ask(item, keep = true, answer = null)
    }

    internal fun answered(ask: Ask, yes: Boolean) {
        // Compare by identity so that a late answer to an older question never clears a newer one.
        if (_pending.value === ask) _pending.value = null
        // A second answer is ignored, since a completed deferred cannot complete again. Offers
        // have nothing to complete.
        ask.answer?.complete(yes)
    }
}
