/*
 * Lays out a row of muted slow-answer text beside a Try again button that calls the caller's
 * onRefresh, and provides a Compose-state timer that reports whether a wait is still inside its
 * brief grace period.
 */
package com.telronix.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telronix.ui.components.SlowAnswer
import com.telronix.ui.theme.Tone
import kotlinx.coroutines.delay

@Composable
internal fun HomeStalledLine(side: Dp, onRefresh: () -> Unit) {
    // The side inset pads both left and right edges, and spacedBy puts a 12 dp gap between the
    // text and the button.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = side),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            SlowAnswer.MESSAGE,
            color = Tone.muted,
            style = MaterialTheme.typography.bodyMedium,
        )
        TextButton(onClick = onRefresh) { Text("Try again") }
    }
}

/**
 * True while [waiting] holds and three seconds have not yet passed since the wait
 * began; once that hold has elapsed it stays over and this returns false.
 */
@Composable
internal fun rememberBriefWait(waiting: Boolean): Boolean {
    var over by remember { mutableStateOf(false) }
    // Keyed on waiting, so each change cancels the running delay; a wait that ends before
    // HOME_LIST_WAIT_MS leaves over false.
    LaunchedEffect(waiting) {
        if (waiting) {
            delay(HOME_LIST_WAIT_MS)
            over = true
        }
    }
    // For example, it returns true right after waiting turns true, false once the delay ends, and
    // false whenever waiting is false.
    return waiting && !over
}
