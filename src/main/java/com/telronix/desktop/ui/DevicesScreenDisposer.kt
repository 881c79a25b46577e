package com.telronix.desktop.ui

import androidx.compose.runtime.DisposableEffectResult
import com.telronix.ui.settings.DevicesScreenState

// Marks the devices screen as closed when the effect is disposed.
class DevicesScreenDisposer : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change.
     */
    override fun dispose() { DevicesScreenState.open = false }
}
