package com.telronix.desktop.os

/**
 * How TelroNix draws its window edge (resize border + window controls).
 *
 *  - [System]  — native window manager chrome. Used whenever the caller asks for it
 *                or `TELRONIX_SYSTEM_TITLEBAR` is set to a true value, and on
 *                non-tiling Linux desktops and other systems.
 *  - [Custom]  — on Windows: our own border + title bar.
 *  - [Tiling]  — tiling window managers (Hyprland, i3, sway…) on Linux.
 */
enum class WindowChromeMode {
    System,
    Custom,
    Tiling;

    /** Whether TelroNix renders the draggable resize border and its title bar. */
    val inApp: Boolean get() = this != System

    companion object {
        /** Picks the mode from the running OS and the process environment. */
        fun current(systemTitleBar: Boolean): WindowChromeMode {
            val win = OsInfo.isWindows()
            val linux = OsInfo.isLinux()
            val env = java.lang.System.getenv()
            // decide takes the environment as a map, so it can run without the real process
            // environment.
            return decide(win, linux, env, systemTitleBar)
        }

        /** Pure decision core. */
        fun decide(
            windows: Boolean,
            linux: Boolean,
            env: Map<String, String>,
            systemTitleBar: Boolean,
        ): WindowChromeMode {
            // The opt-out wins over every OS check. A missing variable reads as "", which is not
            // in TRUE, and the match is case-sensitive after trimming, so "TRUE" or "Yes" leaves
            // it off.
            if (systemTitleBar || TRUE.contains((env[ENV_SYSTEM_TITLE_BAR] ?: "").trim())) {
                return System
            }
            if (windows) return Custom
            // Only Linux is checked, so on other systems socket variables never pick Tiling.
            if (linux && isTiling(env)) return Tiling
            return System
        }

        /**
         * True when the current Linux session is a tiling compositor/window
         * manager. Detection uses the XDG-desktop stack names: a known-decorated
         * desktop rules tiling out, a known-tiling WM confirms it, and finally the
         * IPC socket env vars the WM exports (sway/i3/hyprland/niri) serve as a
         * fallback.
         */
        fun isTiling(env: Map<String, String>): Boolean {
            // XDG_CURRENT_DESKTOP can list several names split by ':'. DESKTOP_SESSION may be a
            // path, so "/usr/share/xsessions/Plasma" becomes "plasma". Lowercasing lets "KDE"
            // match.
            val names = DESKTOP_KEYS
                .flatMap { key ->
                    (env[key] ?: "").lowercase().split(':').map { it.trim().substringAfterLast('/') }
                }
                .filter { it.isNotEmpty() }
            // Decorated names win over tiling names across all three keys. So "ubuntu:GNOME" in
            // one key and "sway" in another gives false.
            if (names.any { it in DECORATED }) return false
            if (names.any { it in TILING }) return true
            // Fallback: an IPC socket for a known tiling WM.
            return SOCKETS.any { !env[it].isNullOrBlank() }
        }

        /** Env var that opts into the system title bar. */
        const val ENV_SYSTEM_TITLE_BAR = "TELRONIX_SYSTEM_TITLEBAR"
        private val TRUE = setOf("1", "true", "yes", "on")

        /** Environment variables advertising the current Linux desktop / session. */
        private val DESKTOP_KEYS = listOf("XDG_CURRENT_DESKTOP", "XDG_SESSION_DESKTOP", "DESKTOP_SESSION")

        /** Tiling window managers / compositors. */
        private val TILING = setOf(
            "sway", "i3", "hyprland", "river", "dwm", "bspwm", "niri", "dwl",
            "qtile", "awesome", "xmonad", "herbstluftwm", "spectrwm", "leftwm", "i3wm",
        )

        /** Decorated desktops; any of these rules out tiling. */
        private val DECORATED = setOf(
            "gnome", "kde", "plasma", "xfce", "cinnamon", "x-cinnamon", "mate",
            "lxqt", "lxde", "budgie", "budgie-desktop", "unity", "pantheon",
            "deepin", "cosmic", "ubuntu", "gnome-classic",
        )

        /** IPC sockets a tiling WM exports — a fallback when the desktop-name
         *  heuristic is inconclusive. */
        private val SOCKETS = listOf("SWAYSOCK", "I3SOCK", "HYPRLAND_INSTANCE_SIGNATURE", "NIRI_SOCKET")
    }
}
