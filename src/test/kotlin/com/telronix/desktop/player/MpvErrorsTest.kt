package com.telronix.desktop.player

import com.telronix.i18n.L
import kotlin.test.Test
import kotlin.test.assertEquals

class MpvErrorsTest {
    /** A known mpv code becomes its sentence with the code under it; anything else keeps its words. */
    @Test
    fun describesMpvFailures() {
        assertEquals(
            "${L.playerMpvLoadingFailed}\n(mpv_error=-13)",
            MpvErrors.describe("open failed: mpv_error = -13 (loading failed)", "-13"),
        )
        assertEquals("mpv_error=-99 odd", MpvErrors.describe("mpv_error=-99 odd", null))
        assertEquals(L.playerPlaybackFailed("7"), MpvErrors.describe(" ", "7"))
    }
}
