package com.telronix.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.material.ripple.RippleAlpha
import androidx.compose.material3.LocalRippleConfiguration
import androidx.compose.material3.RippleConfiguration
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput

import com.telronix.ui.theme.FocusVisibility

/**
 * Track input modality for the global focus ring: a navigation key press sets the flag, a pointer
 * press clears it. Keys are watched in the preview pass and pointer presses in the initial pass,
 * so this sees them before children do, and it never consumes either.
 */
public fun Modifier.trackFocusVisibility(): Modifier = this
    .onPreviewKeyEvent { event ->
        if (event.type == KeyEventType.KeyDown && FocusVisible.moves(event.key)) {
            // Only navigation keys show the ring; typing ordinary characters leaves it as it is.
            FocusVisibility.visible = true
        }
        // Returning false leaves the key unconsumed, so focus traversal and children still get it.
        false
    }
    .pointerInput(Unit) {
        awaitPointerEventScope {
            while (true) {
                // The press is only read, never consumed, so clicks still reach their targets.
                if (awaitPointerEvent(PointerEventPass.Initial).type == PointerEventType.Press) {
                    FocusVisibility.visible = false
                }
            }
        }
    }

/** Ripple alpha with no focused state layer, used while the focus ring is hidden. */
private val NO_FOCUS_LAYER = RippleAlpha(0.16f, 0f, 0.08f, 0.10f)

/**
 * Provides the ripple configuration for [content]: the default one while the focus ring is
 * visible, otherwise one whose focused state layer is transparent.
 */
@Composable
public fun ProvideFocusVisibility(content: @Composable () -> Unit) {
    // Color.Unspecified keeps the default ripple color; only the focused alpha drops to 0.
    val rippleCfg = if (FocusVisibility.visible) RippleConfiguration() else RippleConfiguration(Color.Unspecified, NO_FOCUS_LAYER)
    CompositionLocalProvider(LocalRippleConfiguration provides rippleCfg, content = content)
}
