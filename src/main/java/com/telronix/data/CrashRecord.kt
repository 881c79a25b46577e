package com.telronix.data

import io.sentry.SentryEvent
import io.sentry.SentryLevel
import io.sentry.protocol.Mechanism
import io.sentry.protocol.Message
import io.sentry.protocol.SentryException
import io.sentry.protocol.SentryStackFrame
import io.sentry.protocol.SentryStackTrace
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Date

/**
 * A crash kept on disk while reporting is off, to be offered for sending at the next launch. It
 * holds the error chain as Sentry wants it (causes first, the thrown error last; each trace's
 * innermost call last), the build it happened in and how long after the start it came.
 * [startupLoop] is set when this crash and the one kept before it both came within [START_MS] of
 * their start: the app can't get its window up, so it must ask before the window.
 */
class CrashRecord private constructor(
    val version: String,
    val build: Long,
    val atMillis: Long,
    val atElapsedMillis: Long,
    val startupLoop: Boolean,
    private val errors: List<Error>,
) {
    private class Frame(val module: String, val function: String, val file: String?, val line: Int)
    private class Error(val type: String, val module: String, val value: String?, val frames: List<Frame>)

    fun write(file: File) = writeAtomically(file, json().toString())

    /** A Sentry event of this crash, at the time it happened. */
    fun toEvent(): SentryEvent = SentryEvent(Date(atMillis)).apply {
        level = SentryLevel.FATAL
        exceptions = errors.map { e ->
            SentryException().apply {
                type = e.type
                module = e.module
                value = e.value
                mechanism = Mechanism().apply { type = "UncaughtExceptionHandler"; isHandled = false }
                stacktrace = SentryStackTrace(e.frames.map { f ->
                    SentryStackFrame().apply {
                        module = f.module
                        function = f.function
                        filename = f.file
                        lineno = f.line
                        isInApp = f.module.startsWith("com.telronix")
                    }
                })
            }
        }
        if (errors.isEmpty()) message = Message().apply { formatted = "crash" }
    }

    /** Marks [event] with the build the crash happened in, which may be older than the one sending it. */
    fun stampBuild(event: SentryEvent) {
        event.release = "telronix@$version"
        event.dist = build.toString()
        event.contexts.app?.apply { appVersion = version; appBuild = build.toString() }
    }

    private fun json(): JSONObject = JSONObject().put("version", version).put("build", build).put("at", atMillis)
        .put("elapsed", atElapsedMillis).put("startupLoop", startupLoop)
        .put("errors", JSONArray(errors.map { e ->
            JSONObject().put("type", e.type).put("module", e.module).put("value", e.value)
                .put("frames", JSONArray(e.frames.map {
                    JSONObject().put("module", it.module).put("function", it.function).put("file", it.file).put("line", it.line)
                }))
        }))

    companion object {
        /** A crash this soon after the start counts as a failed start. */
        const val START_MS = 30_000L
        /** A kept crash older than this is no longer worth sending. */
        const val MAX_AGE_MS = 14 * 24 * 3600_000L
        private const val MAX_CAUSES = 5
        private const val MAX_FRAMES = 60

        fun of(
            throwable: Throwable,
            version: String,
            build: Long,
            atElapsedMillis: Long,
            previous: CrashRecord?,
            atMillis: Long = System.currentTimeMillis(),
        ): CrashRecord {
            val chain = generateSequence(throwable) { it.cause?.takeIf { c -> c !== it } }.take(MAX_CAUSES).toList()
            val errors = chain.reversed().map { t ->
                Error(
                    t.javaClass.simpleName, t.javaClass.packageName, t.message,
                    t.stackTrace.take(MAX_FRAMES).reversed().map {
                        Frame(it.className, it.methodName, it.fileName, it.lineNumber)
                    },
                )
            }
            val early = atElapsedMillis < START_MS
            val loop = early && previous != null && previous.atElapsedMillis < START_MS
            return CrashRecord(version, build, atMillis, atElapsedMillis, loop, errors)
        }

        /** The record kept in [file], or null when there is none or it can't be read. */
        fun read(file: File): CrashRecord? = runCatching {
            val o = JSONObject(file.readText())
            CrashRecord(
                o.getString("version"), o.getLong("build"), o.getLong("at"), o.getLong("elapsed"), o.optBoolean("startupLoop"),
                o.getJSONArray("errors").map { it as JSONObject }.map { e ->
                    Error(e.getString("type"), e.optString("module"), e.stringOrNull("value"),
                        e.getJSONArray("frames").map { it as JSONObject }.map {
                            Frame(it.getString("module"), it.getString("function"), it.stringOrNull("file"), it.optInt("line"))
                        })
                },
            )
        }.getOrNull()

        /**
         * Whether [record] should still be offered: not older than [MAX_AGE_MS], not from a newer
         * build than the running [build] (a downgrade), and, once the window is up ([afterWindow]),
         * not a start loop, which was asked about before the window.
         */
        fun worthSending(record: CrashRecord, build: Long, now: Long, afterWindow: Boolean): Boolean =
            now - record.atMillis <= MAX_AGE_MS && record.build <= build && !(afterWindow && record.startupLoop)
    }
}

/**
 * Takes personal data out of a crash report before it leaves: paths under the home folder, the
 * account name, e-mail addresses, phone numbers, Telegram links and handles, and names of video
 * files. The user, server name, request, breadcrumbs and extras are dropped outright.
 */
object CrashReportScrubber {
    private val home = System.getProperty("user.home").orEmpty()
    private val account = System.getProperty("user.name").orEmpty()

    private val rules = listOf(
        Regex("""(?i)(/home/|/Users/|[A-Z]:\\Users\\)[^/\\\s'"]+""") to "~",
        Regex("""[\w.+-]+@[\w-]+\.[\w.-]+""") to "<email>",
        Regex("""(?i)\b(https?://)?(t\.me|telegram\.me)/\S+""") to "<link>",
        Regex("""(?<![\w@])@[A-Za-z][\w]{4,31}\b""") to "<handle>",
        Regex("""\+\d[\d ()-]{6,}\d""") to "<number>",
        Regex("""(?i)[^/\\\s'"]+\.(mkv|mp4|m4v|avi|mov|webm|ts|wmv|flv|srt|ass)\b""") to "<file>",
    )

    /** [text] with personal data replaced by placeholders. */
    fun scrubText(text: String): String {
        var out = text
        if (home.length > 1) out = out.replace(home, "~")
        out = rules.fold(out) { acc, (re, with) -> re.replace(acc, with) }
        if (account.length > 2) out = Regex("""\b${Regex.escape(account)}\b""").replace(out, "<user>")
        return out
    }

    /**
     * [event] scrubbed in place and returned. [quickScan] looks at the messages only; a full scan
     * also strips the folders from the stack frames' file paths.
     */
    fun scrub(event: SentryEvent, quickScan: Boolean): SentryEvent {
        event.user = null
        event.serverName = null
        event.request = null
        event.breadcrumbs = null
        event.extras = null
        event.message?.let { m ->
            m.formatted = m.formatted?.let(::scrubText)
            m.message = m.message?.let(::scrubText)
            m.params = m.params?.map(::scrubText)
        }
        event.exceptions?.forEach { e ->
            e.value = e.value?.let(::scrubText)
            if (!quickScan) e.stacktrace?.frames?.forEach { f ->
                f.absPath = null
                f.filename = f.filename?.substringAfterLast('/')?.substringAfterLast('\\')
            }
        }
        event.threads?.forEach { t -> t.name = t.name?.let(::scrubText) }
        return event
    }
}
