/*
 * When the Compose effect is disposed, clears the playback warmer by setting it to null.
 */
package com.telronix.desktop

import androidx.compose.runtime.DisposableEffectResult
import com.telronix.data.PlaybackWarmup

internal class WarmerDisposal : DisposableEffectResult {
    override fun dispose() = PlaybackWarmup.setWarmer(null)
}
