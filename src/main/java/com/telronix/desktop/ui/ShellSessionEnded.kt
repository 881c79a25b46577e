package com.telronix.desktop.ui

import androidx.compose.runtime.State
import com.telronix.data.AuthState
import com.telronix.data.Td
import com.telronix.ui.connect.handleSessionEnd
import com.telronix.ui.onboarding.Setup
import kotlinx.coroutines.CoroutineScope

/**
 * Reacts to a session end: [handleSessionEnd] runs [ShellClearCache] as its
 * cleanup. When the auth state is at the sign-in step, setup is armed again
 * unless [Td.sessionEnded] is up, and the app lock is cleared.
 */
@Suppress("ConvertObjectToDataObject")
internal class ShellSessionEnded(
    private val state: ShellState,
    private val scope: CoroutineScope,
    private val auth: State<AuthState>,
) {

    suspend operator fun invoke() {
        val settings = state.settings
        // The auth value is read here for cleanup and read again below, so the check sees the
        // state after cleanup.
        handleSessionEnd(auth.value, settings) { ShellClearCache(state, scope)() }
        // Only the sign-in step goes on. Any other auth state leaves setup and the app lock
        // untouched.
        if (!Setup.isSignInStep(auth.value)) return
        // Setup is re-armed only while Td.sessionEnded is false.
        if (!Td.sessionEnded.value) {
            scope.runCatching { state.settings.armSetup() }
        }
        // No lock survives a credential reset.
        scope.runCatching { state.settings.clearAppLock() }
    }
}
