/*
 * Callable suspend action delegating to the store's forgetAllLearntLanguages, taking no arguments.
 */
package com.telronix.desktop.ui

import com.telronix.data.SettingsStore

internal class ForgetAllLearntLanguages(
    private val settings: SettingsStore,
) {
    suspend operator fun invoke() {
        settings.forgetAllLearntLanguages()
    }
}
