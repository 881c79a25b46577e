package com.telronix.desktop.os

import com.telronix.i18n.L
import com.telronix.platform.Logger
import java.awt.EventQueue
import java.awt.GraphicsEnvironment
import javax.swing.JOptionPane

/**
 * A start that breaks before the window is drawn: the crash is kept for the next launch, the
 * viewer is told instead of facing a window that never comes, and the app quits. From the first
 * frame on ([started]) a failure is the window's own business.
 */
object StartupFailure {

    private const val TAG = "StartupFailure"

    @Volatile private var done = false

    /** Where a failed start is kept for the next launch: `DesktopCrashReports.beforeStartupFailure`. */
    @Volatile private var keep: (Throwable) -> Unit = {}

    /** Catches what escapes the start on the main and event threads until [started]. */
    fun install(keep: (Throwable) -> Unit) {
        this.keep = keep
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            previous?.uncaughtException(thread, error)
            // Background threads fail on their own; only the threads that build the start stop it.
            if (!done && (thread.name == "main" || EventQueue.isDispatchThread())) fail(error)
        }
    }

    /** The first frame is drawn. */
    fun started() {
        done = true
    }

    /** Keeps [error] for the next launch, says so and quits. For `main`'s catch. */
    fun fail(error: Throwable): Nothing {
        Logger.w(TAG, "the start failed", error)
        // beforeStartupFailure skips an error the crash handler already kept.
        runCatching { keep(error) }
        if (!GraphicsEnvironment.isHeadless()) {
            runCatching {
                JOptionPane.showMessageDialog(
                    null,
                    "${L.startFailed}\n\n${error.javaClass.simpleName}: ${error.message.orEmpty()}",
                    "TelroNix",
                    JOptionPane.ERROR_MESSAGE,
                )
            }
        }
        AppExit.now(1)
    }
}
