package com.telronix.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.telronix.ui.theme.Tone

/** The progress bar under an update: a known fraction, a running bar without one, or none. */
sealed interface UpdateCardProgress {
    data class Part(val fraction: Float) : UpdateCardProgress
    data object Unknown : UpdateCardProgress
    data object None : UpdateCardProgress
}

/**
 * An offered update: [title], the version the user has ([youHave]), what is new ([points]),
 * the [line] saying what a click will do (in the danger colour once an attempt [failed]), any
 * [progress], and the buttons in [content].
 */
@Composable
fun UpdateCard(
    title: String,
    youHave: String,
    points: List<String>,
    line: String,
    modifier: Modifier = Modifier,
    failed: Boolean = false,
    progress: UpdateCardProgress = UpdateCardProgress.None,
    content: @Composable () -> Unit,
) {
    Column(modifier.padding(24.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(title, color = Tone.text, style = MaterialTheme.typography.titleLarge)
        Text(youHave, color = Tone.muted, style = MaterialTheme.typography.bodySmall)
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            points.forEach { point ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("•", color = Tone.accent)
                    Text(point, color = Tone.text, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
        Text(line, color = if (failed) Tone.danger else Tone.muted, style = MaterialTheme.typography.bodySmall)
        when (progress) {
            is UpdateCardProgress.Part -> LinearProgressIndicator({ progress.fraction }, Modifier.fillMaxWidth(), color = Tone.accent)
            UpdateCardProgress.Unknown -> LinearProgressIndicator(Modifier.fillMaxWidth(), color = Tone.accent)
            UpdateCardProgress.None -> {}
        }
        content()
    }
}
