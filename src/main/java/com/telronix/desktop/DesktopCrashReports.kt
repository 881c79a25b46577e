package com.telronix.desktop

import com.telronix.data.CrashLimits
import com.telronix.data.CrashRecord
import com.telronix.data.CrashReportScrubber
import com.telronix.data.SettingsStore
import com.telronix.desktop.ui.applyCrashReports
import com.telronix.i18n.L
import com.telronix.i18n.Translator
import com.telronix.platform.Logger

import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryLevel
import io.sentry.SentryOptions
import io.sentry.exception.ExceptionMechanismException
import io.sentry.protocol.App
import io.sentry.protocol.Mechanism
import io.sentry.protocol.OperatingSystem
import io.sentry.protocol.SentryId

import java.awt.EventQueue
import java.awt.GraphicsEnvironment
import java.io.File
import java.util.Locale

import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JOptionPane

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first

/**
 * Crash reporting for the desktop app through Sentry, only with the viewer's
 * consent. While reporting is off, a crash is kept on disk and offered for
 * sending at the next launch.
 */
internal object DesktopCrashReports {

    /** False without a Sentry DSN. */
    val available: Boolean = "https://public-key@o0.ingest.de.sentry.io/0".isNotBlank()

    /**
     * This is changed only inside the synchronized [start] and [stop].
     */
    private var started = false

    /**
     * This holds consent for this process. It is read from the crash handler and from [gate] on
     * other threads.
     */
    @Volatile private var enabledNow = false

    @Volatile private var file: File? = null

    @Volatile private var limits: CrashLimits? = null

    /** When watching began; a kept crash records the time elapsed since then. */
    private var startedAtNanos = System.nanoTime()

    /** The last uncaught exception, so [beforeStartupFailure] does not keep it a second time. */
    @Volatile private var lastUncaught: Throwable? = null

    /** A kept crash waits for the viewer's decision. */
    private val _pending = MutableStateFlow(false)
    val pending: StateFlow<Boolean> = _pending.asStateFlow()

    /**
     * The record [sendPending] is sending and the id its event carried: [gate]
     * only lets *that* event pass when consent is off.
     */
    @Volatile private var sendingRecord: Pair<CrashRecord, SentryId?>? = null

    /**
     * Installs an uncaught-exception handler that keeps the crash on disk while
     * reporting is off, then hands it on to the previous handler.
     */
    fun watch(dir: File) {
        if (!available) return
        startedAtNanos = System.nanoTime()
        file = File(dir, "pending.json")
        limits = CrashLimits(File(dir, "limits.json"))
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            lastUncaught = error
            // The crash is kept on disk only while reporting is off. runCatching keeps a failed
            // write from stopping the previous handler.
            if (!enabledNow) runCatching { record(error) }
            previous?.uncaughtException(thread, error)
        }
    }

    /** Writes the crash to the pending file, on top of the previous record. */
    private fun record(error: Throwable) {
        val dir = file ?: return
        CrashRecord.of(
            throwable = error,
            version = "1.28.4",
            build = VERSION_CODE,
            atElapsedMillis = (System.nanoTime() - startedAtNanos) / 1_000_000,
            previous = CrashRecord.read(dir),
        ).write(dir)
    }

    /**
     * Reads the stored consent, starts the SDK when it is on and reviews a
     * kept crash.
     */
    fun launch(settings: SettingsStore) {
        if (!available) return
        // If reading the setting fails or takes longer than READ_MILLIS, consent counts as off.
        val enabled = runCatching {
            runBlocking { withTimeout(READ_MILLIS) { settings.crashReportsNow() } }
        }.getOrDefault(false)
        start(enabled)
        review(enabled, settings)
    }

    /** Starts the SDK once, when reporting is enabled. */
    @Synchronized
    fun start(enabled: Boolean) {
        if (!available || !enabled) return
        // This is set even when the SDK is already running, so turning consent back on after
        // [stop] takes effect.
        enabledNow = true
        if (started) return
        init()
        started = true
        Logger.i(TAG, "Crash reporting is on, at the viewer's request.")
    }

    /**
     * Sets the SDK up without tracing, sessions, breadcrumbs or personal data;
     * every event goes through [gate].
     */
    private fun init() {
        Sentry.init { options ->
            // The `telronix.sentryDsn` property points reports elsewhere (a local receiver in tests).
            options.dsn = System.getProperty("telronix.sentryDsn")?.takeIf { it.isNotBlank() }
                ?: "https://public-key@o0.ingest.de.sentry.io/0"
            options.release = "telronix@1.28.4"
            options.dist = VERSION_CODE.toString()
            options.environment =
                if ("-dev" in "1.28.4") "debug" else "release"

            options.tracesSampleRate = 0.0
            options.isEnableAutoSessionTracking = false
            options.maxBreadcrumbs = 0
            options.isSendDefaultPii = false
            options.isAttachServerName = false
            options.isAttachThreads = false
            options.isAttachStacktrace = false

            // Marks the frames of the app's own classes as in-app.
            options.addInAppInclude("com.telronix")

            options.beforeSend = SentryOptions.BeforeSendCallback { event, _ -> gate(event) }

            options.setDiagnosticLevel(SentryLevel.ERROR)
        }
    }

    /**
     * Lets an event out only when it is the one [sendPending] is sending or
     * reporting is on, scrubbed, and within [limits].
     */
    private fun gate(event: SentryEvent): SentryEvent? {
        val record = sendingRecord
        // Only the one event whose id [sendPending] recorded passes here. With consent off, any
        // other event falls through to null and is dropped.
        val kept = if (record != null && event.eventId == record.second) {
            event.threads = null
            stamp(event)
            CrashReportScrubber.scrub(event, quickScan = false).also {
                record.first.stampBuild(it)
            }
        } else if (enabledNow) {
            CrashReportScrubber.scrub(stamp(event), quickScan = false)
        } else null
        // Without limits every event passes.
        return kept?.takeIf { limits?.admit(it) != false }
    }

    /** Sets the OS and app contexts by hand. */
    private fun stamp(event: SentryEvent): SentryEvent {
        event.contexts.setOperatingSystem(
            OperatingSystem().apply {
                name = System.getProperty("os.name")
                version = System.getProperty("os.version")
            },
        )
        event.contexts.setApp(
            App().apply {
                appVersion = "1.28.4"
                appBuild = VERSION_CODE.toString()
            },
        )
        return event
    }

    /**
     * Sends a kept crash, asks the viewer about it, or leaves it pending; a
     * record not worth sending is deleted.
     */
    private fun review(enabled: Boolean, settings: SettingsStore) {
        val dir = file ?: return
        val previous = CrashRecord.read(dir)
        if (previous == null ||
            !CrashRecord.worthSending(previous, VERSION_CODE, System.currentTimeMillis(), afterWindow = false)
        ) {
            dir.delete()
            return
        }

        // A crash that broke the start is sent on this thread before startup continues. Other
        // crashes go out on a daemon thread, which neither delays the launch nor keeps the JVM
        // alive.
        if (enabled && previous.startupLoop) {
            sendPending()
        } else if (enabled) {
            Thread({ sendPending() }, "crash-report").apply { isDaemon = true }.start()
        } else if (previous.startupLoop && !GraphicsEnvironment.isHeadless()) {
            askBeforeStart(settings)
        } else {
            _pending.value = true
        }
    }

    /**
     * Asks, before the window comes up and in the saved language, whether to
     * send a crash that broke the start.
     */
    private fun askBeforeStart(settings: SettingsStore) {
        // If the language cannot be read, the dialog uses whatever language is already selected.
        runCatching {
            val stored = runBlocking { withTimeout(READ_MILLIS) { settings.language.first() } }
            Translator.select(stored, listOf(Locale.getDefault().toLanguageTag()))
        }
        val answer = runCatching {
            val always = JCheckBox(L.mainCrashAlways)
            val message = arrayOf<Any>(
                JLabel(html(L.mainCrashMessage)),
                JLabel(html(L.mainCrashDetailDesktop)),
                always,
            )
            val send = L.mainCrashSend
            val choice = JOptionPane.showOptionDialog(
                null,
                message,
                L.mainCrashTitle,
                JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE,
                null,
                arrayOf(send, L.mainCrashDontSend),
                send,
            )
            (choice == 0) to always.isSelected
        }.getOrNull()
        // If the dialog itself failed, the record is kept for a later decision.
        if (answer == null) {
            _pending.value = true
        } else if (answer.first) {
            // "Always" saves consent and starts the SDK first, so [sendPending] finds it running
            // and leaves it open.
            if (answer.second) {
                runCatching { runBlocking { settings.setCrashReports(true) } }
                start(true)
            }
            sendPending()
        } else {
            discardPending()
        }
    }

    /**
     * The text is HTML-escaped before being wrapped. The fixed width makes the JLabel wrap long
     * text.
     */
    private fun html(text: String): String =
        "<html><body style='width: 380px'>" +
            text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") +
            "</body></html>"

    /** Keeps a crash that stopped the start: sent when reporting is on, else written to disk. */
    fun beforeStartupFailure(error: Throwable) {
        if (!available) return
        runCatching {
            // The check compares identity, not equality: an equal but distinct throwable is still
            // kept.
            if (error !== lastUncaught) {
                if (enabledNow && started) {
                    Sentry.captureException(
                        ExceptionMechanismException(
                            Mechanism().apply {
                                type = "StartupFailure"
                                isHandled = false
                            },
                            error,
                            Thread.currentThread(),
                        ),
                    ) { it.level = SentryLevel.FATAL }
                } else {
                    record(error)
                }
            }
            // The SDK is flushed even when this error was skipped, so an event already captured
            // has time to go out.
            if (started) Sentry.flush(FLUSH_MILLIS)
        }
    }

    /** Reports a handled error when reporting is on. */
    fun handled(error: Throwable) {
        if (!available || !enabledNow || !started) return
        runCatching {
            Sentry.captureException(error) { it.level = SentryLevel.ERROR }
        }
    }

    /** Reports a window crash, or keeps it on disk for the next launch. */
    fun contained(error: Throwable) {
        if (!available) return
        runCatching {
            if (enabledNow && started) {
                Sentry.captureException(
                    ExceptionMechanismException(
                        Mechanism().apply {
                            type = "WindowException"
                            isHandled = false
                        },
                        error,
                        Thread.currentThread(),
                    ),
                ) { it.level = SentryLevel.FATAL }
            } else {
                record(error)
                // Unlike the uncaught handler, this raises [pending] at once, so the viewer can be
                // asked in this session.
                _pending.value = true
            }
        }
    }

    /** The setup's opt-in: keeps the choice and starts or stops reporting with it. */
    fun setEnabled(on: Boolean) = runBlocking { applyCrashReports(DesktopServices.settings, on) }

    @Synchronized
    fun stop() {
        enabledNow = false
        // Consent is cleared even when the SDK never started.
        if (!started) return
        runCatching { Sentry.close() }
        started = false
        Logger.i(TAG, "Crash reporting is off.")
    }

    /** Sends the kept crash, starting the SDK for it alone when reporting is off. */
    @Synchronized
    fun sendPending() {
        // The prompt is cleared first, so it goes away even when there is nothing left to send.
        _pending.value = false
        val dir = file ?: return
        val record = CrashRecord.read(dir)
        // The file is deleted before sending, so a send that fails or crashes is not retried at
        // the next launch.
        dir.delete()
        if (record == null || !available) return

        val alreadyStarted = started
        val error = runCatching {
            if (!alreadyStarted) init()
            val event = record.toEvent()
            try {
                // The id is set just before capture and cleared in finally, so an event that
                // reaches [gate] after this call returns cannot match the record.
                sendingRecord = record to event.eventId
                Sentry.captureEvent(event)
            } finally {
                sendingRecord = null
            }
            Sentry.flush(FLUSH_MILLIS)
            // Close only what was started here.
            if (!alreadyStarted) Sentry.close()
            Logger.i(TAG, "The last crash was sent, at the viewer's request.")
        }.exceptionOrNull()
        if (error != null) Logger.w(TAG, "could not send the last crash: ${error.message}")
    }

    /** Drops the kept crash. */
    fun discardPending() {
        _pending.value = false
        file?.delete()
    }

    val VERSION_CODE: Long = versionCode("1.28.4")

    /** `1.14.1` → `11401`: two digits per segment, enough up to 99. */
    internal fun versionCode(version: String): Long {
        val digits = version.substringBefore('-').split('.').map { it.toLongOrNull() ?: 0 }
        // Example: "1.28.4" gives (1 * 100 + 28) * 100 + 4 = 12804. A "-dev" suffix is dropped. A
        // missing or non-numeric segment counts as 0. A segment of 100 or more runs into the one
        // before it.
        return ((digits.getOrElse(0) { 0 } * 100L + digits.getOrElse(1) { 0 }) * 100L + digits.getOrElse(2) { 0 })
    }

    /** Test hook: throws at start when `-Dtelronix.crashAtStart=true`. */
    fun crashAtStartIfAsked() {
        if (System.getProperty("telronix.crashAtStart") == "true") {
            throw IllegalStateException("Test crash at start (-Dtelronix.crashAtStart)")
        }
    }

    /**
     * Test hook: when `-Dtelronix.crashAfterWindow=true`, throws on the event
     * thread five seconds later.
     */
    fun crashAfterWindowIfAsked() {
        if (System.getProperty("telronix.crashAfterWindow") != "true") return
        Thread {
            Thread.sleep(5_000)
            EventQueue.invokeLater {
                throw IllegalStateException("Test crash after the window (-Dtelronix.crashAfterWindow)")
            }
        }.apply { isDaemon = true }.start()
    }

    private const val READ_MILLIS = 3_000L
    private const val FLUSH_MILLIS = 5_000L
    private const val TAG = "CrashReports"
}
