package com.telronix.desktop.ui

import com.telronix.desktop.DesktopLayout

/**
 * Launch options, decided once from the command line. `--tv` selects the 10-foot layout and,
 * unless told otherwise, fullscreen.
 *
 * `--tv` is also the explicit switch between the layouts (see [DesktopLayout]).
 */
data class LaunchOptions(
    /** Explicit layout from the command line; `null` leaves the persisted choice in charge. */
    val layout: DesktopLayout? = null,
    /** `--fullscreen` / `--windowed`; `null` when neither was given. */
    val fullscreen: Boolean? = null,
) {
    companion object {
        fun parse(args: List<String>): LaunchOptions {
            var layout: DesktopLayout? = null
            var fullscreen: Boolean? = null
            for (raw in args) {
                // Matching ignores case and surrounding whitespace. Unknown arguments are skipped,
                // and a later flag overrides an earlier one.
                when (raw.trim().lowercase()) {
                    "--tv", "--big-screen", "--layout=tv" -> {
                        layout = DesktopLayout.Tv
                        // An explicit window choice wins in either order: both `--windowed --tv`
                        // and `--tv --windowed` end windowed.
                        fullscreen = fullscreen ?: true // the 10-foot UI implies the 10-foot window
                    }
                    "--desktop", "--layout=desktop" -> layout = DesktopLayout.Desktop
                    "--layout=auto" -> layout = null
                    "--fullscreen", "--full-screen" -> fullscreen = true
                    "--windowed" -> fullscreen = false
                }
            }
            return LaunchOptions(layout, fullscreen)
        }
    }
}
