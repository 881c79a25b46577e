/*
 * Draws one horizontal row with an icon, a one-line label and caller-supplied trailing content,
 * where selection changes only the background tint. The caller's modifier comes first, so its size
 * and click handling wrap the tint and padding.
 */
package com.telronix.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.telronix.ui.theme.Tone

// A single-line row used in the palette, with an icon, a text label and an optional trailing slot.
@Composable
internal fun SimpleLine(
    icon: ImageVector,
    text: String,
    selected: Boolean,
    modifier: Modifier,
    trailing: @Composable () -> Unit = {},
) {
    // The background is set before the padding, so the selection tint also fills the padded edges;
    // unselected rows stay transparent.
    Row(
        modifier.background(if (selected) Tone.focusFill.copy(alpha = 0.18f) else Color.Transparent)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The null content description keeps accessibility services from reading the icon, so the
        // label carries the meaning.
        Icon(icon, null, Modifier.size(20.dp), tint = Tone.muted)
        // The weight gives the label whatever space the icon and trailing content leave, so long
        // text ends in an ellipsis instead of pushing them aside.
        Text(
            text,
            Modifier.weight(1f).padding(vertical = 4.dp),
            color = Tone.text,
            style = MaterialTheme.typography.bodyLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // By default this lambda is empty and draws nothing.
        trailing()
    }
}
