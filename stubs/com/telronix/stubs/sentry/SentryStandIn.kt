// Stand-in for Sentry's ingest server: it takes the envelopes the Sentry SDK posts to
// `/api/<project>/envelope/` on loopback (gzip or plain), keeps the events in them, and writes
// each to `<event id>.json` in a folder when it is given one.
package com.telronix.stubs.sentry

import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.zip.GZIPInputStream

class SentryStandIn(private val dir: File? = null, port: Int = 0) : AutoCloseable {
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 8)

    /** The DSN to give the app as `-Dtelronix.sentryDsn=`. */
    val dsn: String get() = "http://public-key@127.0.0.1:${http.address.port}/0"

    /** The events received, oldest first. */
    val events = mutableListOf<JSONObject>()

    init {
        http.createContext("/api/") { ex ->
            val raw = ex.requestBody.readBytes()
            val body = if (ex.requestHeaders.getFirst("Content-Encoding") == "gzip") GZIPInputStream(ByteArrayInputStream(raw)).readBytes() else raw
            val received = items(body).filter { it.first.optString("type") == "event" }.map { JSONObject(String(it.second)) }
            synchronized(events) { events += received }
            received.forEach { e -> dir?.let { File(it.apply { mkdirs() }, e.optString("event_id", "event") + ".json").writeText(e.toString(1)) } }
            val reply = "{}".toByteArray()
            ex.sendResponseHeaders(200, reply.size.toLong())
            ex.responseBody.use { it.write(reply) }
        }
        http.start()
    }

    /** An envelope's items: a header line, then per item a header line and a payload of its `length` (or to the line's end). */
    private fun items(body: ByteArray): List<Pair<JSONObject, ByteArray>> {
        val out = mutableListOf<Pair<JSONObject, ByteArray>>()
        var at = body.indexOf('\n'.code.toByte()).takeIf { it >= 0 }?.plus(1) ?: return out
        while (at < body.size) {
            val end = body.indexOf('\n'.code.toByte(), at).let { if (it < 0) body.size else it }
            if (end == at) { at++; continue }
            val header = JSONObject(String(body, at, end - at))
            val start = end + 1
            val length = if (header.has("length")) header.getInt("length")
            else body.indexOf('\n'.code.toByte(), start).let { if (it < 0) body.size else it } - start
            out += header to body.copyOfRange(start, minOf(body.size, start + length))
            at = start + length + 1
        }
        return out
    }

    private fun ByteArray.indexOf(b: Byte, from: Int = 0): Int = (from until size).firstOrNull { this[it] == b } ?: -1

    override fun close() = http.stop(0)

    companion object {
        /** Keeps events in the folder given as the first argument; `-Dtelronix.standin.sentryPort=PORT` fixes the port. */
        @JvmStatic
        fun main(args: Array<String>) {
            val dir = File(args.firstOrNull() ?: "sentry-events")
            val sentry = SentryStandIn(dir, Integer.getInteger("telronix.standin.sentryPort", 19_200))
            println("Sentry stand-in keeping events in ${dir.absolutePath}")
            println("Start the app with -Dtelronix.sentryDsn=${sentry.dsn}")
            var seen = 0
            while (true) {
                Thread.sleep(2_000)
                synchronized(sentry.events) {
                    sentry.events.drop(seen).forEach { println("event ${it.optString("event_id")}: ${it.optJSONArray("exception")?.toString() ?: it.opt("exception")}") }
                    seen = sentry.events.size
                }
            }
        }
    }
}
