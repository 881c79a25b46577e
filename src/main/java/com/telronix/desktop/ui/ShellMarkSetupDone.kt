/*
 * Holds the settings write that ShellState.finishSetup launches on the background scope once setup
 * is over.
 */
package com.telronix.desktop.ui

import kotlinx.coroutines.CoroutineScope

/** Marks setup as done, ignoring failures. */
@Suppress("ConvertObjectToDataObject")
internal class ShellMarkSetupDone(private val state: ShellState) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // The scope is only runCatching's receiver; any thrown error is discarded here and never
        // reaches the launcher.
        scope.runCatching { state.settings.markSetupDone() }
    }
}
