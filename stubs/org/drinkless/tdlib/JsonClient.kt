// Stand-in for TDLib's native JSON interface (org.drinkless.tdlib.JsonClient, the JNI class inside
// dev.g000sha256:tdl-coroutines-jvm) and for Telegram's servers behind it, which can't be reached
// from here. Same class name, so it shadows the jar's class; TdlClient talks to it unchanged.
// It serves a local folder (system property `telronix.telegram.dir`): each subfolder is a channel,
// its video files are the channel's video messages. Sign-in codes and QR links go to its log
// (stderr and `<dir>/telegram.log`). See TelegramStandIn.kt for what it answers.
package org.drinkless.tdlib

import java.io.File
import java.time.LocalTime
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

/** TDLib's JSON client: requests in with [send], answers and updates out of [receive]. */
class JsonClient {
    fun createClientId(): Int = StandInHub.nextClientId.incrementAndGet()

    fun send(clientId: Int, request: String) {
        StandInHub.worker.execute { StandInHub.handle(clientId, request) }
    }

    /** The next answer or update, waiting up to [timeout] seconds; null when none came. */
    fun receive(timeout: Double): String? =
        StandInHub.out.poll((timeout * 1000).toLong().coerceAtLeast(0), TimeUnit.MILLISECONDS)

    /** TDLib's synchronous requests; only logging settings are asked for this way. */
    fun execute(request: String): String? {
        val type = runCatching { JSONObject(request).optString("@type") }.getOrDefault("")
        return if (type.startsWith("setLog")) """{"@type":"ok"}""" else
            """{"@type":"error","code":400,"message":"The request can't be executed synchronously"}"""
    }

    fun setLogMessageHandler(maxVerbosityLevel: Int, handler: LogMessageHandler?) {
        StandInHub.logHandler = handler
    }

    interface LogMessageHandler {
        fun onLogMessage(verbosityLevel: Int, message: String)
    }
}

/** What all stand-in clients share: the outgoing queue, the one worker thread, the log. */
internal object StandInHub {
    val nextClientId = AtomicInteger()
    val out = LinkedBlockingQueue<String>()
    // One thread runs every request and download step, so the stand-in's state needs no locks.
    val worker: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "telegram-stand-in").apply { isDaemon = true }
    }
    @Volatile var logHandler: JsonClient.LogMessageHandler? = null
    private val clients = HashMap<Int, StandInClient>()

    /** The folder served as Telegram; null serves no chats. */
    val folder: File? get() = System.getProperty("telronix.telegram.dir")?.let(::File)

    fun handle(clientId: Int, request: String) {
        val json = runCatching { JSONObject(request) }.getOrNull() ?: return
        val client = clients.getOrPut(clientId) { StandInClient(clientId) }
        client.handle(json)
    }

    /** Sends [obj] to the app as [clientId]'s; an answer carries the request's `@extra`. */
    fun emit(clientId: Int, obj: JSONObject, extra: Any? = null) {
        obj.put("@client_id", clientId)
        if (extra != null) obj.put("@extra", extra)
        out.add(obj.toString())
    }

    /** Where the user reads what Telegram would have sent to their phone. */
    fun log(message: String) {
        val line = "[Telegram stand-in ${LocalTime.now().withNano(0)}] $message"
        System.err.println(line)
        folder?.takeIf { it.isDirectory }?.let { runCatching { File(it, "telegram.log").appendText(line + "\n") } }
        logHandler?.onLogMessage(1, line)
    }
}

/** A TDLib object of [type] with [fields]; null values are left out, as TDLib leaves out null fields. */
internal fun td(type: String, vararg fields: Pair<String, Any?>): JSONObject {
    val o = JSONObject().put("@type", type)
    for ((key, value) in fields) if (value != null) o.put(key, value)
    return o
}

internal fun tdError(code: Int, message: String) = td("error", "code" to code, "message" to message)
