/*
 * Draws a placeholder row of four blank card skeletons, using a caller-supplied start inset and
 * card width, with cards spaced by a shared gap constant.
 */
package com.telronix.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telronix.ui.theme.Tone

/**
 * Horizontal space between neighbouring cards in the row.
 */
internal val CARD_GAP: Dp = 16.dp

// A row of four empty card skeletons: a 16:9 thumbnail block and two blank text lines each.
@Composable
internal fun PlaceholderStrip(side: Dp, width: Dp) {
    // Only the start edge is inset, so the row's full width is side + 4 × width + 3 × 16dp; for
    // example, side 24dp and width 200dp give 872dp.
    androidx.compose.foundation.layout.Row(
        Modifier.padding(start = side, top = 8.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(CARD_GAP),
        verticalAlignment = Alignment.Top,
    ) {
        // The card count stays fixed at four, whatever the width.
        repeat(4) {
            Column(
                Modifier.width(width),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The height is width × 9/16, so 200dp gives 112.5dp. The 4dp bottom padding plus
                // the column's 4dp spacing leaves 8dp above the first text line.
                androidx.compose.foundation.layout.Box(
                    Modifier
                        .padding(bottom = 4.dp)
                        .fillMaxWidth()
                        .aspectRatio(16f / 9f)
                        .background(Tone.surface, MaterialTheme.shapes.medium),
                )
                // A single space still measures one full line in this style, so the blank line is
                // as tall as a real title.
                Text(" ", maxLines = 1, style = MaterialTheme.typography.titleSmall)
                Text(" ", maxLines = 1, style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}
