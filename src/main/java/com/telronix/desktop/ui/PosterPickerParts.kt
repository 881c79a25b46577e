package com.telronix.desktop.ui

import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.telronix.ui.online.OnlinePicture
import com.telronix.ui.theme.Tone

/** A poster picker row's small poster, from its address. */
@Composable
internal fun PosterThumb(url: String?) =
    OnlinePicture(url, Modifier.width(40.dp).aspectRatio(2f / 3f).clip(MaterialTheme.shapes.small))

/** Quiet list-row buttons: the raised surface, and dimmed while disabled (the chosen row). */
@Composable
internal fun tmButtonColors(): ButtonColors = ButtonDefaults.buttonColors(
    containerColor = Tone.surfaceHigh, contentColor = Tone.text,
    disabledContainerColor = Tone.surfaceHigh.copy(alpha = 0.5f), disabledContentColor = Tone.muted,
)
