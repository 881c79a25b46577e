/*
 * Checks SubtitleFonts in two ways: which system fontconfig file it picks from a file setting and
 * a path list, and that the config text it writes escapes its folder paths for XML.
 */
package com.telronix.desktop.player

import java.io.File
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class SubtitleFontsTest {

    @Test
    fun includesTheSystemConfigTheEnvironmentNames() {
        // A named file wins, and the path list is then ignored.
        assertEquals("/custom/fonts.conf", SubtitleFonts.systemConfig(file = "/custom/fonts.conf", path = "/opt/fc"))
        // Only the first FONTCONFIG_PATH entry counts.
        assertEquals("/opt/fc/fonts.conf", SubtitleFonts.systemConfig(file = null, path = "/opt/fc/:/etc/fonts"))
        assertEquals("/etc/fonts/fonts.conf", SubtitleFonts.systemConfig(file = "", path = null))
    }

    @Test
    fun configEscapesPathsForXml() {
        val text = SubtitleFonts.config("/etc/fonts/fonts.conf", File("/home/a&b/subfonts"), File("/tmp/<cache>"))
        assertTrue("<dir>/home/a&amp;b/subfonts</dir>" in text)
        assertTrue("<cachedir>/tmp/&lt;cache&gt;</cachedir>" in text)
    }
}
