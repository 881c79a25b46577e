package com.telronix.platform

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * The app's log. Each line goes to stderr and into a small in-memory ring, so "Send logs" and the
 * log export can hand over the recent lines without a log file on disk.
 */
object Logger {
    /** Lines kept for [recent]; the log export asks for up to 2,000. */
    private const val KEEP = 2_000

    private val ring = ArrayDeque<String>(KEEP)
    private val stamp = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")

    /** Logs an event worth knowing about. */
    fun i(tag: String, message: String) = write('I', tag, message, null)

    /** Logs something that went wrong but was handled; [error] adds its stack trace. */
    fun w(tag: String, message: String, error: Throwable? = null) = write('W', tag, message, error)

    /** The recent lines, oldest first. */
    fun recent(): List<String> = synchronized(ring) { ring.toList() }

    private fun write(level: Char, tag: String, message: String, error: Throwable?) {
        val head = "${LocalDateTime.now().format(stamp)} $level/$tag: $message"
        // The stack trace stays in the same entry, so it is kept or dropped with its line.
        val line = if (error == null) head else "$head\n${error.stackTraceToString().trimEnd()}"
        synchronized(ring) {
            if (ring.size == KEEP) ring.removeFirst()
            ring.addLast(line)
        }
        System.err.println(line)
    }
}
