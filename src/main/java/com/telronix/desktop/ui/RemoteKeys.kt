package com.telronix.desktop.ui

/** Maps raw key codes of keys Compose does not name to [RemoteKey]s. */
object RemoteKeys {
    enum class System { Windows, Linux, Mac }

    /** Key code of a key Compose did not name. */
    const val UNDEFINED = 0

    /** Keyed by Windows virtual-key code. */
    private val WINDOWS = mapOf(
        0xA6L to RemoteKey.Back, 0xB0L to RemoteKey.Next,
        0xB1L to RemoteKey.Previous, 0xB2L to RemoteKey.Stop, 0xB3L to RemoteKey.PlayPause,
        0xACL to RemoteKey.Home, 0xFAL to RemoteKey.Play, 0x5DL to RemoteKey.Menu
    )

    /** Keyed by X11 key code. */
    private val X11 = mapOf(
        166L to RemoteKey.Back, 180L to RemoteKey.Home, 147L to RemoteKey.Menu,
        171L to RemoteKey.Next, 173L to RemoteKey.Previous, 174L to RemoteKey.Stop,
        172L to RemoteKey.PlayPause, 208L to RemoteKey.Play, 0xD7L to RemoteKey.Play,
        0xD1L to RemoteKey.Pause, 176L to RemoteKey.Rewind, 0xD8L to RemoteKey.FastForward
    )

    /**
     * The [RemoteKey] that [rawCode] means on [system], or null when it means none or when Compose
     * already named the key ([keyCode] is not [UNDEFINED]).
     */
    fun classify(keyCode: Int, rawCode: Long, system: System): RemoteKey? {
        // Keys Compose names are left to Compose, so no key is reported twice.
        if (keyCode != UNDEFINED) return null
        return when (system) {
            System.Windows -> WINDOWS[rawCode]
            System.Linux -> X11[rawCode]
            // There is no Mac table, so every code gives null.
            System.Mac -> null
        }
    }

    /**
     * The number following "rawCode=" in [text], or null when there is none or it does not parse.
     */
    fun rawCodeIn(text: String): Long? {
        val at = text.indexOf("rawCode=")
        if (at < 0) return null
        // "rawCode=42, x" gives 42 and "rawCode=-7" gives -7. "rawCode=1-2" gives null because
        // "1-2" does not parse.
        return text.substring(at + "rawCode=".length)
            .takeWhile { it.isDigit() || it == '-' }
            .toLongOrNull()
    }
}
