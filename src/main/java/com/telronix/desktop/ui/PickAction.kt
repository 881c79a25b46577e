/*
 * Turns a poster choice into a callback that gives onPick the choice's pick, plus the other items
 * only while alsoOthers is true and an empty list otherwise.
 */
package com.telronix.desktop.ui

import androidx.compose.runtime.MutableState
import com.telronix.data.MediaItem
import com.telronix.data.PosterPick
import com.telronix.online.PosterChoice

/** Picks only once; later calls do nothing. */
private class PickAction(
    private val onPick: (PosterPick, List<MediaItem>) -> Unit,
    private val choice: PosterChoice,
    private val others: List<MediaItem>,
    private val chosen: MutableState<Boolean>,
    private val alsoOthers: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        if (chosen.value) return
        // Set before onPick runs, so a repeat call made during the callback already returns early.
        chosen.value = true
        onPick(
                choice.pick,
                if (alsoOthers.value) others else emptyList()
        )
    }
}
