/*
 * Ends the move-follow hookup by removing the WindowFollower listener from the frame when the
 * Compose effect is disposed.
 */
package com.telronix.desktop

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.FrameWindowScope

internal class FollowListenerDisposal(
    private val scope: FrameWindowScope,
    private val follow: WindowFollower,
) : DisposableEffectResult {
    override fun dispose() = scope.window.removeComponentListener(follow)
}
