/*
 * Checks that DevArgs reads its settings through a lookup function, here backed by a map, and that
 * unreadable values come back as null or are dropped.
 */
package com.telronix.desktop.player

import com.telronix.player.Stereo3d
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class DevArgsTest {
    /** Names match case-insensitively, malformed presses and offsets are left out, not fatal. */
    @Test
    fun parsesDevProperties() {
        val props = mapOf(
            "stereo" to "topbottom:vr", "presses" to "2000:RIGHT, x:SPACE, 1000:", "pauseAfter" to "3s",
            "style" to """{"scale":1.5,"bold":true}""",
        )
        val args = DevArgs { props[it] }
        assertEquals(Stereo3d(Stereo3d.Layout.TopBottom, Stereo3d.View.Vr), args.stereo)
        // Of the three presses only 2000:RIGHT survives, because x is no number and 1000 has no
        // key.
        assertEquals(listOf(2000L to "RIGHT"), args.presses)
        assertNull(args.ms("pauseAfter"))
        assertEquals(1.5f, args.style?.scale)
        assertNull(DevArgs { "Diagonal" }.stereo)
    }
}
