/*
 * Checks that BackStack.back runs the newest entry whose flag is true, passes over a false one,
 * and returns false once no enabled entry is left.
 */
package com.telronix.ui.nav

import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test

class BackStackTest {
    @Test
    fun backRunsTheNewestEnabledActionAndSkipsDisabledOnes() {
        val stack = BackStack()
        val ran = mutableListOf<String>()
        val page = BackStack.Entry(true) { ran += "page" }
        val chat = BackStack.Entry(true) { ran += "chat" }
        val player = BackStack.Entry(false) { ran += "player" }
        listOf(page, chat, player).forEach(stack::add)

        // player was added last but is disabled, so chat runs first. After chat is removed, page
        // is the newest enabled entry. After page is removed, only player is left, which cannot
        // run.
        assertTrue(stack.back())
        stack.remove(chat)
        assertTrue(stack.back())
        stack.remove(page)
        assertFalse(stack.back())
        assertEquals(listOf("chat", "page"), ran)
    }
}
