/*
 * Checks Failures.humanise: a flood wait in seconds reads as minutes (120 gives 2), a known code
 * is found behind a "400: " prefix, unknown text passes through unchanged, and empty text gives
 * L.failUnknown.
 */
package com.telronix.data

import com.telronix.i18n.L
import kotlin.test.Test
import kotlin.test.assertEquals

class FailuresTest {
    @Test
    fun saysTelegramErrorsFromTheInterfaceTexts() {
        assertEquals("Too many tries. Wait 2 minutes and try again.", Failures.humanise("FLOOD_WAIT_120"))
        assertEquals(L.failSaid.first { it.first == "PHONE_CODE_EXPIRED" }.second, Failures.humanise("400: PHONE_CODE_EXPIRED"))
        assertEquals("disk full", Failures.humanise("disk full"))
        assertEquals(L.failUnknown, Failures.humanise(""))
    }
}
