/*
 * Checks that the first acquire on a folder runs. A second acquire carrying a registered toast
 * press returns false, and that press reaches the first once markReady is called.
 */
package com.telronix.desktop.os

import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class SingleInstanceTest {

    @Test
    fun secondStartHandsItsToastPressToTheRunningOne() {
        val dir = Files.createTempDirectory("single").toFile()
        val pressed = CountDownLatch(1)
        val press = ToastPresses.register { pressed.countDown() }
        try {
            assertTrue(SingleInstance.acquire(dir, emptyList()), "the first start runs")
            assertFalse(SingleInstance.acquire(dir, listOf(press)), "a second start quits")
            SingleInstance.markReady()
            assertTrue(pressed.await(5, TimeUnit.SECONDS), "the press reached the running copy")
        } finally {
            SingleInstance.close()
            dir.deleteRecursively()
        }
    }
}
