package com.telronix.desktop.player

/** Where the player screen is: opening (with what it says), playing, or failed (with why). */
sealed interface Phase {
    data class Loading(val message: String) : Phase

    data object Playing : Phase

    data class Failed(val message: String) : Phase
}

/** What a key, a remote button or a menu entry asks the player to do. */
sealed interface PlayerAction {
    data object Back : PlayerAction

    data object TogglePlay : PlayerAction

    data object Play : PlayerAction

    data object Pause : PlayerAction

    data class SeekBy(val deltaMs: Long) : PlayerAction

    data object NextEpisode : PlayerAction

    data object PreviousEpisode : PlayerAction
}
