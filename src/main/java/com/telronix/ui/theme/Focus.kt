package com.telronix.ui.theme

import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.InteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/** Corner radii shared by cards, rows and dialogs. */
object Corner {
    val medium = 12.dp
    val large = 20.dp
}

/** Avatar sizes. */
object Avatar {
    val compact = 32.dp
}

/** Widths of the focus frame: [ring] around tiles, [edge] around rows. */
object Focus {
    val ring = 3.dp
    val edge = 2.dp
}

/**
 * TV safe area: televisions may crop the picture edge (overscan), so bars keep [safeH]/[safeV]
 * from it, and [focusClearance] leaves room for a focused item's grown scale.
 */
object Tv {
    val safeH = 48.dp
    val safeV = 27.dp
    val focusClearance = 12.dp
}

/**
 * Whether focus frames are drawn. Keyboard and remote users need them; after a mouse press
 * they would only be noise, so the desktop's key/mouse listener flips [visible].
 */
object FocusVisibility {
    // The setter gets another JVM name so it doesn't clash with [setVisible].
    @set:JvmName("assignVisible")
    var visible: Boolean by mutableStateOf(false)

    fun setVisible(on: Boolean) {
        visible = on
    }
}

/** Focused and [FocusVisibility.visible]: the state a focus frame is drawn in. */
@Composable
fun InteractionSource.collectIsFocusVisibleAsState(): State<Boolean> {
    val focused = collectIsFocusedAsState()
    return remember(focused) { derivedStateOf { focused.value && FocusVisibility.visible } }
}

/** Draws the accent focus frame around [shape] while [focused]. */
fun Modifier.focusRing(focused: Boolean, shape: Shape): Modifier =
    if (focused) border(Focus.ring, Tone.accent, shape) else this
