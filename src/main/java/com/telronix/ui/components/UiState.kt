package com.telronix.ui.components

/** What a screen shows while its data loads: a spinner, the data, or why it failed. */
sealed interface UiState<out T> {
    data object Loading : UiState<Nothing>
    data class Content<out T>(val value: T) : UiState<T>
    data class Error(val message: String) : UiState<Nothing>
}

/**
 * A request that keeps the user waiting past [DEADLINE_MS] gets a note that it is slow, so a
 * spinner never looks like a hang.
 */
object SlowAnswer {
    const val DEADLINE_MS = 8_000L
    val MESSAGE: String get() = com.telronix.i18n.L.slowAnswer
}
