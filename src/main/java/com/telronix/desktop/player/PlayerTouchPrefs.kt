package com.telronix.desktop.player

import com.telronix.data.SettingsStore

/** Stores the given flag as the ninth touch preference; failures are ignored. */
internal suspend fun setTouchPrefsValue(
    settings: com.telronix.data.SettingsStore,
    value: Boolean,
) {
    runCatching {
        settings.updateTouchPrefs {
            // The copy is positional, so only the ninth field is replaced; reordering the
            // preference fields would silently change another one.
            it.copy(
                it.component1(),
                it.component2(),
                it.component3(),
                it.component4(),
                it.component5(),
                it.component6(),
                it.component7(),
                it.component8(),
                value,
            )
        }
    }
}
