/*
 * Checks how WindowChromeMode.decide picks System, Custom or Tiling from the platform flags, the
 * environment map and the system flag. The private decide helper defaults to a Linux host, not
 * Windows, with that flag off, so each case names only what differs.
 */
package com.telronix.desktop.os

import kotlin.test.Test
import kotlin.test.assertEquals

class WindowChromeModeTest {

    private fun decide(windows: Boolean = false, linux: Boolean = true, env: Map<String, String>, system: Boolean = false) =
        WindowChromeMode.decide(windows, linux, env, system)

    @Test
    fun optOutWinsOverEverySystem() {
        // The padded value still opts out, so surrounding spaces are ignored, and it wins even on
        // Windows.
        assertEquals(WindowChromeMode.System, decide(windows = true, linux = false, env = mapOf("TELRONIX_SYSTEM_TITLEBAR" to " yes ")))
        assertEquals(WindowChromeMode.System, decide(env = mapOf("XDG_CURRENT_DESKTOP" to "sway"), system = true))
    }

    @Test
    fun windowsDrawsItsOwnChrome() {
        assertEquals(WindowChromeMode.Custom, decide(windows = true, linux = false, env = emptyMap()))
    }

    @Test
    fun tilingLinuxSessionsAreTold() {
        assertEquals(WindowChromeMode.Tiling, decide(env = mapOf("XDG_CURRENT_DESKTOP" to "Hyprland")))
        assertEquals(WindowChromeMode.Tiling, decide(env = mapOf("SWAYSOCK" to "/run/user/1000/sway.sock")))
        // A decorated desktop named anywhere rules tiling out, even with a tiling WM's socket.
        assertEquals(
            WindowChromeMode.System,
            decide(env = mapOf("DESKTOP_SESSION" to "/usr/share/xsessions/plasma", "I3SOCK" to "/tmp/i3")),
        )
    }
}
