package com.telronix.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.material.ripple.RippleAlpha
import androidx.compose.material3.LocalRippleConfiguration
import androidx.compose.material3.RippleConfiguration
import androidx.compose.ui.Modifier
import androidx.compose.ui.awt.awtEventOrNull
import androidx.compose.ui.composed
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalInputModeManager
import java.awt.EventQueue

import com.telronix.ui.theme.FocusVisibility

/**
 * Track input modality for the global focus ring: a navigation key press sets the flag, a pointer
 * press clears it. Keys are watched in the preview pass and pointer presses in the initial pass,
 * so this sees them before children do, and it consumes neither, but for a navigation key that
 * comes while the ring is hidden: that one is handed in again once the ring shows.
 */
public fun Modifier.trackFocusVisibility(): Modifier = composed {
    // A pointer press puts Compose in touch mode, where a focused control draws no focused layer,
    // and of the navigation keys only Tab takes it back: each of them asks for keyboard mode.
    val modes = LocalInputModeManager.current
    onPreviewKeyEvent { event ->
        if (event.type == KeyEventType.KeyDown && FocusVisible.moves(event.key)) {
            // Only navigation keys show the ring; typing ordinary characters leaves it as it is.
            FocusVisibility.visible = true
            modes.requestInputMode(InputMode.Keyboard)
            // A control's ripple takes its focused layer as the focus comes: while the ring was hidden,
            // the key waits for the ripple configuration that shows it, and is then handed in again.
            val awt = event.awtEventOrNull
            if (!layerShown && awt != null) return@onPreviewKeyEvent true.also { resendWhenShown(awt, 20) }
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
}

/** Whether the ripple configuration in force has the focused layer; it follows [FocusVisibility.visible] a frame later. */
private var layerShown = false

/** Hands [event] to its component again once [layerShown], or after [tries] turns of the event queue. */
private fun resendWhenShown(event: java.awt.event.KeyEvent, tries: Int) {
    if (!layerShown && tries > 0) return EventQueue.invokeLater { resendWhenShown(event, tries - 1) }
    // Another turn, so the ripples have read the configuration before the key moves the focus.
    EventQueue.invokeLater {
        event.component.dispatchEvent(
            java.awt.event.KeyEvent(event.component, event.id, event.`when`, event.modifiersEx, event.keyCode, event.keyChar, event.keyLocation),
        )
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
    val shown = FocusVisibility.visible
    val rippleCfg = if (shown) RippleConfiguration() else RippleConfiguration(Color.Unspecified, NO_FOCUS_LAYER)
    SideEffect { layerShown = shown }
    CompositionLocalProvider(LocalRippleConfiguration provides rippleCfg, content = content)
}
