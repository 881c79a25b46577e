/*
 * Callable suspend action bound to one series; invoking it passes that series' key to
 * forgetLearntLanguages.
 */
package com.telronix.desktop.ui

import com.telronix.data.LearntSeries
import com.telronix.data.SettingsStore

internal class ForgetLearntLanguages(
    private val settings: SettingsStore,
    private val series: LearntSeries,
) {
    suspend operator fun invoke() {
        settings.forgetLearntLanguages(series.key)
    }
}
