package com.telronix.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.telronix.data.Accent
import com.telronix.ui.i18n.LocalStrings
import com.telronix.ui.icons.TmIcons
import com.telronix.ui.theme.Focus
import com.telronix.ui.theme.Tone
import com.telronix.ui.theme.collectIsFocusVisibleAsState
import com.telronix.ui.theme.focusRing
import javax.swing.JColorChooser

/** Where a settings row's words start: the row inset, the icon chip and the gap after it. Dividers start there too. */
val settingsDividerStart: Dp = 16.dp + 32.dp + 16.dp

/** A settings row's icon on a soft tile of its own [tone]. */
@Composable
fun SettingIconChip(icon: ImageVector, tone: Color = Tone.accent) {
    Box(
        Modifier.size(32.dp).background(tone.copy(alpha = 0.16f), RoundedCornerShape(9.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, contentDescription = null, Modifier.size(18.dp), tint = tone)
    }
}

/** The small heading above a run of settings rows. */
@Composable
fun SettingsSectionLabel(title: String, modifier: Modifier = Modifier) {
    Text(title, modifier, color = Tone.muted, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.SemiBold)
}

/** Shows [content] by unfolding it under the row above, and folds it away again. */
@Composable
fun RevealUnder(visible: Boolean, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    val still = rememberLessMotion()
    AnimatedVisibility(
        visible, modifier,
        enter = if (still) fadeIn() else expandVertically() + fadeIn(),
        exit = if (still) fadeOut() else shrinkVertically() + fadeOut(),
    ) { content() }
}

/**
 * A place on a settings page that setup can send the user to: the row wearing [jumpTarget]
 * scrolls into view when [reveal] is called.
 */
@OptIn(ExperimentalFoundationApi::class)
class JumpTarget {
    internal val requester = BringIntoViewRequester()

    suspend fun reveal() = requester.bringIntoView()
}

/** Marks this row as the place [target] reveals; no target leaves it as it is. */
@OptIn(ExperimentalFoundationApi::class)
fun Modifier.jumpTarget(target: JumpTarget?): Modifier =
    if (target == null) this else bringIntoViewRequester(target.requester)

/**
 * The accent picker: one swatch per preset, then a custom swatch that opens the system's
 * colour chooser. The custom swatch is marked while [customArgb] is set, which overrides [accent].
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AccentSwatches(
    accent: Accent,
    onAccentChange: (Accent) -> Unit,
    size: Dp,
    customArgb: Int?,
    onCustomPick: (Int) -> Unit,
) {
    val s = LocalStrings.current
    FlowRow(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Accent.entries.forEach { preset ->
            Swatch(Brush.linearGradient(listOf(Color(preset.argb), Color(preset.argb))), customArgb == null && preset == accent, size, preset.name) {
                onAccentChange(preset)
            }
        }
        val custom = customArgb?.let { Color(it) }
        val rainbow = listOf(Color.Red, Color.Yellow, Color.Green, Color.Cyan, Color.Blue, Color.Magenta, Color.Red)
        Swatch(Brush.sweepGradient(if (custom != null) listOf(custom, custom) else rainbow), custom != null, size, s.accentCustom) {
            val start = java.awt.Color(custom?.toArgb() ?: Color(accent.argb).toArgb(), true)
            JColorChooser.showDialog(null, s.accentCustom, start)?.let { onCustomPick(it.rgb or (0xFF shl 24)) }
        }
    }
}

@Composable
private fun Swatch(fill: Brush, chosen: Boolean, size: Dp, name: String, onClick: () -> Unit) {
    val press = remember { MutableInteractionSource() }
    val focused by press.collectIsFocusVisibleAsState()
    // The focus frame rings the swatch from outside, as a chosen swatch is filled with the accent itself.
    Box(
        Modifier.focusRing(focused, CircleShape).padding(Focus.ring + 2.dp).size(size).clip(CircleShape).background(fill)
            .then(if (chosen) Modifier.border(2.dp, Tone.text, CircleShape) else Modifier)
            .clickable(press, LocalIndication.current, role = Role.RadioButton, onClick = onClick)
            .semantics { contentDescription = name },
        contentAlignment = Alignment.Center,
    ) {
        if (chosen) Icon(TmIcons.check, null, Modifier.size(size * 0.6f), tint = Color.White)
    }
}
