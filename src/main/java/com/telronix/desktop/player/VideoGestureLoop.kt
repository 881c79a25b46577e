package com.telronix.desktop.player

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isBackPressed
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Reads the video surface's pointer stream and routes it.
 *
 * -   **Right click / mouse back** go straight to [onRightClick] (with the press position)
 *     and [onMouseBack].
 * -   **Primary button**: a press either becomes a double tap (when a single click is still
 *     pending in [doubleTapPending]) or starts the hold timer that reports [onHold]. Moving
 *     past the touch slop while [panNow] allows it turns the press into a pan, cancels the
 *     hold timer and feeds the movement deltas to [onPan]. A plain tap schedules
 *     [onSingleClick] after 300 ms, which a second press cancels.
 *
 * Events of other types, and moves that nothing handles, are left unconsumed.
 */
internal suspend fun AwaitPointerEventScope.videoGestureLoop(
    scope: CoroutineScope,
    panNow: State<() -> Boolean>,
    onPan: State<(Offset) -> Unit>,
    onRightClick: State<(Offset) -> Unit>,
    onMouseBack: State<() -> Unit>,
    doubleTapPending: MutableState<Job?>,
    onDoubleTap: State<() -> Unit>,
    onHold: State<(Boolean) -> Unit>,
    onSingleClick: State<() -> Unit>,
) {
    // Set from the hold coroutine after 500 ms and read on Release, so a press held that long ends
    // as a hold rather than a tap.
    var holdJob: Job? = null
    var holding = false
    var doubleTapped = false
    var primaryDown = false
    var pressedAt = Offset.Zero
    var lastPoint = Offset.Zero
    var panning = false
    while (true) {
        val event = awaitPointerEvent()
        when (event.type) {
            PointerEventType.Press -> {
                val change = event.changes.firstOrNull()
                // A press with no changes is taken to be at the origin.
                val at = change?.position ?: Offset.Zero
                when {
                    event.buttons.isSecondaryPressed -> onRightClick.value(at)
                    event.buttons.isBackPressed -> onMouseBack.value()
                    // The primaryDown guard ignores further Press events, such as another button,
                    // while the primary button is already held.
                    event.buttons.isPrimaryPressed && !primaryDown -> {
                        primaryDown = true
                        pressedAt = at
                        panning = false
                        val waiting = doubleTapPending.value
                        // Only a pending, still active single click makes this a double tap.
                        // Otherwise the press starts the 500 ms hold timer.
                        if (waiting != null && waiting.isActive) {
                            // Second press while the single click is still pending.
                            waiting.cancel()
                            doubleTapPending.value = null
                            doubleTapped = true
                            onDoubleTap.value()
                        } else {
                            holdJob = scope.launch {
                                delay(500L)
                                holding = true
                                onHold.value(true)
                            }
                        }
                    }
                }
            }
            PointerEventType.Move -> {
                // Once a hold or double tap has claimed the press, moves are ignored and left
                // unconsumed.
                if (!primaryDown || holding || doubleTapped || !event.buttons.isPrimaryPressed) continue
                val change = event.changes.firstOrNull() ?: continue
                val at = change.position
                if (!panning) {
                    // panNow is only checked until the pan starts. After that it is not asked
                    // again.
                    if (!panNow.value() ||
                        (at - pressedAt).getDistance() < viewConfiguration.touchSlop
                    ) continue
                    panning = true
                    // Moving far enough rules out a hold.
                    holdJob?.cancel()
                    holdJob = null
                    // Starting from pressedAt makes the first delta include the slop distance. For
                    // example, a press at (0,0) and a move to (10,0) send (10,0).
                    lastPoint = pressedAt
                }
                onPan.value(at - lastPoint)
                lastPoint = at
            }
            PointerEventType.Release -> {
                // Only the release of the primary button ends the press.
                if (primaryDown && !event.buttons.isPrimaryPressed) {
                    primaryDown = false
                    // Releasing before 500 ms cancels the timer, so onHold(true) is never sent.
                    holdJob?.cancel()
                    holdJob = null
                    // The order matters: after a double tap or a pan, no single click is
                    // scheduled, and onHold(false) only follows a real hold.
                    when {
                        doubleTapped -> {
                            doubleTapped = false
                        }
                        panning -> {
                            panning = false
                        }
                        holding -> {
                            holding = false
                            onHold.value(false)
                        }
                        else -> {
                            // A quick tap: wait for a possible second tap before clicking.
                            doubleTapPending.value = scope.launch {
                                delay(300L)
                                // Clearing this first means a later press starts a hold, not a
                                // double tap.
                                doubleTapPending.value = null
                                onSingleClick.value()
                            }
                        }
                    }
                }
            }
            else -> continue
        }
        // Only the event types handled above reach here and get consumed.
        event.changes.forEach { it.consume() }
    }
}
