package com.telronix.desktop.os

import com.sun.jna.Library
import com.sun.jna.Native
import kotlin.system.exitProcess

/**
 * The hard-exit path of the application.
 *
 * A daemon watchdog halts the process [HALT_AFTER_MS] after the graceful
 * path was started, so the app goes away even if JVM shutdown stalls.
 *
 * On Linux `_exit(code)` is also called directly, skipping the regular
 * JVM shutdown altogether.
 */
object AppExit {

    /** `_exit(3)` terminates the process without flushing stdio, running
     *  destructors, or doing anything else. It is used as a hard exit
     *  on Linux. */
    private interface CLib : Library {
        fun _exit(status: Int): Unit
    }

    private const val HALT_AFTER_MS = 5_000L

    fun now(code: Int = 0): Nothing {
        // Tell the single-instance listener to release its resources.
        runCatching { SingleInstance.close() }
        // Daemon watchdog: if exitProcess stalls on JVM shutdown for any
        // reason, hard-kill the process so the app really goes away.
        Thread {
            // halt skips shutdown hooks; the daemon flag keeps this thread from holding the JVM
            // open while exitProcess runs.
            Thread.sleep(HALT_AFTER_MS); Runtime.getRuntime().halt(code)
        }.apply { isDaemon = true }.start()

        if (OsInfo.isLinux) {
            // Flush stdio so we don't lose logs; _exit() then ends the
            // process right away.
            System.out.flush()
            // _exit does not flush Java's buffered streams, so this must come first.
            System.err.flush()
            runCatching {
                // If loading libc throws, runCatching swallows it and exitProcess below still
                // runs, guarded by the watchdog.
                Native.load("c", CLib::class.java).apply { _exit(code) }
            }
            // Fall through to exitProcess if the JNA call failed.
        }
        exitProcess(code)
    }
}
