package com.telronix.platform

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * A scope for work that must outlive the screen that starts it (a save, an update, an edit whose
 * undo is offered later). It is never cancelled; one failing job does not stop the others.
 */
object Background {
    // Default rather than the UI thread: callers poll and write stores here, and switch to IO
    // themselves for blocking work. Compose state and snackbars accept writes from any thread.
    val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + JobFailures.handler("Background"))
}

/**
 * Exception handlers for long-lived scopes: an uncaught failure in one of their jobs is logged
 * under the scope's tag instead of reaching the thread's default handler.
 */
object JobFailures {
    fun handler(tag: String): CoroutineExceptionHandler =
        CoroutineExceptionHandler { _, error -> Logger.w(tag, "Job failed: ${error.message}", error) }
}
