/*
 * Packages screen unlocking as a no-argument callback that holds the lock, hold job, controls and
 * activity states and the focus requester for unlockScreen.
 */
package com.telronix.desktop.player

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.Job

/**
 * Unlocks a locked screen through [unlockScreen].
 */
internal class UnlockScreenAction(
    private val unlockHold: MutableState<Job?>,
    private val screenLocked: MutableState<Boolean>,
    private val unlockWanted: MutableLongState,
    private val controlsUp: MutableState<Boolean>,
    private val quickHide: MutableState<Boolean>,
    private val activity: MutableLongState,
    private val focus: FocusRequester,
) : () -> Unit {
    /**
     * Each call hands over the same captured holders in the order unlockScreen declares them.
     */
    override fun invoke() =
        unlockScreen(unlockHold, screenLocked, unlockWanted, controlsUp, quickHide, activity, focus)
}
