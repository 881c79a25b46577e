package com.telronix.data

import io.sentry.SentryEvent
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Keeps crash reports few: at most [PER_DAY] events in any 24 hours, and the same failure (its
 * exception type and top frame) at most once in that time. What was sent is remembered in [file],
 * so restarting the app doesn't reset the count.
 */
class CrashLimits(private val file: File, private val now: () -> Long = System::currentTimeMillis) {
    /** Whether [event] may go out; an admitted event is counted. */
    @Synchronized
    fun admit(event: SentryEvent): Boolean {
        val at = now()
        val sent = read().filter { at - it.second < DAY_MS }
        val sig = signature(event)
        if (sent.size >= PER_DAY || sent.any { it.first == sig }) return false
        val kept = sent + (sig to at)
        runCatching {
            writeAtomically(file, JSONArray(kept.map { JSONObject().put("sig", it.first).put("at", it.second) }).toString())
        }
        return true
    }

    private fun read(): List<Pair<String, Long>> = runCatching {
        JSONArray(file.readText()).map { (it as JSONObject).let { o -> o.getString("sig") to o.getLong("at") } }
    }.getOrElse { emptyList() }

    private fun signature(event: SentryEvent): String {
        val error = event.exceptions?.lastOrNull()
        val frame = error?.stacktrace?.frames?.lastOrNull()
        return if (error == null) "message:${event.message?.formatted ?: event.message?.message}"
        else "${error.type}@${frame?.module}.${frame?.function}"
    }

    companion object {
        const val PER_DAY = 5
        private const val DAY_MS = 24 * 3600_000L
    }
}
